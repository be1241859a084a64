package org.vallano.api;

import java.util.List;
import java.util.UUID;

import org.vallano.model.Tristate;

/**
 * The public API of Hierarchy.
 *
 * <p>Reading and writing a player that is not cached may block on the storage.</p>
 */
public interface HierarchyApi {

  /** Whether a player has a permission. */
  boolean has(UUID player, String permission);

  /** The state of a permission for a player in a world. */
  Tristate check(UUID player, String permission, String world);

  /** The resolved prefix of a player. */
  String prefix(UUID player);

  /** The resolved suffix of a player. */
  String suffix(UUID player);

  /** The name of the primary group of a player. */
  String primaryGroup(UUID player);

  /** The resolved weight of a player. */
  int weight(UUID player);

  /** The resolved groups of a player. */
  List<String> groupsOf(UUID player);

  /** The names of all known groups. */
  List<String> groups();

  /** Adds a group membership. Returns false when the group is unknown or nothing changed. */
  boolean addGroup(UUID player, String group, long expiresAtMillis);

  /** Removes a group membership. Returns false when nothing changed. */
  boolean removeGroup(UUID player, String group);

  /** Sets a permission in the global context. */
  void setPermission(UUID player, String permission, boolean value, long expiresAtMillis);

  /** Removes a permission in the global context. Returns false when it was not set. */
  boolean unsetPermission(UUID player, String permission);

  /** Reloads the configuration, the groups and every online player. */
  void reload();
}
