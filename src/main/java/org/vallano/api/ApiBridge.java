/*
 * Implements the public API on top of the core. Reads go through a resolved snapshot in a context
 * with an empty world. Writes fetch the user from cache or storage, change it, and commit only
 * when something changed (setPermission always commits). A commit saves the user, drops the cached
 * snapshot and asks the platform to refresh the player.
 */
package org.vallano.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.vallano.Hierarchy;
import org.vallano.model.Context;
import org.vallano.model.Membership;
import org.vallano.model.PermissionEntry;
import org.vallano.model.Tristate;
import org.vallano.model.User;
import org.vallano.permission.Resolved;

/**
 * The platform independent implementation of the public API.
 *
 * <p>A change is saved, the cached snapshot of the player is invalidated and the player is refreshed. Players
 * that are not cached are read from the storage synchronously; the calling thread should therefore not be the
 * gameloop of a server.</p>
 */
public final class ApiBridge implements HierarchyApi {

  private final Hierarchy core;

  public ApiBridge(final Hierarchy core) {
    this.core = core;
  }

  @Override
  public boolean has(final UUID player, final String permission) {
    // Only TRUE counts as granted; FALSE and an undefined state both give false.
    return check(player, permission, "") == Tristate.TRUE;
  }

  @Override
  public Tristate check(final UUID player, final String permission, final String world) {
    return core.snapshot(player, context(world)).check(permission);
  }

  @Override
  public String prefix(final UUID player) {
    // Prefix, suffix, primary group and weight all resolve in the world-less context.
    return core.snapshot(player, context("")).prefix();
  }

  @Override
  public String suffix(final UUID player) {
    return core.snapshot(player, context("")).suffix();
  }

  @Override
  public String primaryGroup(final UUID player) {
    return core.snapshot(player, context("")).primaryGroup();
  }

  @Override
  public int weight(final UUID player) {
    return core.snapshot(player, context("")).weight();
  }

  @Override
  public List<String> groupsOf(final UUID player) {
    final Resolved resolved = core.snapshot(player, context(""));
    // Copied so callers can change the list without touching the snapshot.
    return new ArrayList<>(resolved.groups());
  }

  @Override
  public List<String> groups() {
    return core.groups().names();
  }

  @Override
  public boolean addGroup(final UUID player, final String group, final long expiresAtMillis) {
    // Unknown groups are rejected before the user is read, so no storage access happens.
    if (!core.groups().exists(group)) {
      return false;
    }
    final User user = user(player);
    final boolean changed = user.addGroup(group, expiresAtMillis);
    if (changed) {
      commit(user);
    }
    return changed;
  }

  @Override
  public boolean removeGroup(final UUID player, final String group) {
    final User user = user(player);
    final boolean changed = user.removeGroup(group);
    if (changed) {
      commit(user);
    }
    return changed;
  }

  @Override
  public void setPermission(final UUID player, final String permission, final boolean value, final long expiresAtMillis) {
    final User user = user(player);
    // Empty world and server strings place the entry in the global context.
    user.addPermission(PermissionEntry.of(permission, value, "", "", expiresAtMillis));
    commit(user);
  }

  @Override
  public boolean unsetPermission(final UUID player, final String permission) {
    final User user = user(player);
    final boolean changed = user.removePermission(permission, "", "");
    if (changed) {
      commit(user);
    }
    return changed;
  }

  @Override
  public void reload() {
    // Returns before the reload runs; failures are only logged.
    core.platform().async(() -> {
      try {
        core.reload();
      } catch (final Exception exception) {
        core.platform().error("the reload failed", exception);
      }
    });
  }

  /** The group names of the direct memberships of a player. */
  public List<String> memberships(final UUID player) {
    // Direct memberships only, unlike groupsOf, which lists the resolved groups.
    final User user = user(player);
    final List<String> names = new ArrayList<>();
    for (final Membership membership : user.groups()) {
      names.add(membership.group());
    }
    return names;
  }

  private Context context(final String world) {
    return core.context(world);
  }

  private User user(final UUID uuid) {
    final User cached = core.users().cached(uuid);
    // A cache miss reads the user synchronously from storage, passing an empty name.
    return cached != null ? cached : core.users().read(uuid, "");
  }

  private void commit(final User user) {
    // Saving before invalidating and refreshing means the refresh rebuilds from the changed user.
    core.users().save(user);
    core.users().invalidate(user.uuid());
    core.platform().refresh(user.uuid());
  }
}
