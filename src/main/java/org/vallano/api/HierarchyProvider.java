package org.vallano.api;

/**
 * Holds the running instance of the public API.
 *
 * <p>The adapter registers and unregisters the instance, plugins from the outside query it:</p>
 * <pre>
 * HierarchyApi api = HierarchyProvider.get();
 * api.addGroup(player, "vip", 0);
 * </pre>
 */
public final class HierarchyProvider {

  /**
   * volatile so a registration made on one thread is seen by plugins on any other.
   */
  private static volatile HierarchyApi api;

  private HierarchyProvider() {
  }

  /** The running API. Throws when Hierarchy is not loaded. */
  public static HierarchyApi get() {
    // The field is read once so it cannot turn null between the check and the return.
    final HierarchyApi current = api;
    if (current == null) {
      throw new IllegalStateException("Hierarchy is not loaded");
    }
    return current;
  }

  /** Whether an API instance is currently registered. */
  public static boolean available() {
    return api != null;
  }

  public static void register(final HierarchyApi instance) {
    api = instance;
  }

  public static void unregister() {
    api = null;
  }
}
