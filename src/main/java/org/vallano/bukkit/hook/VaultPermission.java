/*
 * Answers Vault permission and group queries from the loaded Hierarchy model. Checks, group lists
 * and the primary group go through the user's resolved view in a context built by context(), which
 * maps a null world to "". Player changes look up the user by name, modify them and run commit(),
 * which saves, invalidates and refreshes in that order. Group changes save the group and refresh
 * everyone. groupHas resolves a temporary user holding only that group, so group checks use the
 * same path as player checks.
 */
package org.vallano.bukkit.hook;

import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.permission.Permission;

import org.vallano.Hierarchy;
import org.vallano.model.Context;
import org.vallano.model.Group;
import org.vallano.model.PermissionEntry;
import org.vallano.model.User;

/**
 * Serves Vault permission lookups from the loaded group and user model. Mutations commit through
 * the save-invalidate-refresh path.
 *
 * <p>Permission checks and group lists resolve within the requested world; a null world resolves
 * in the empty context.
 */
public final class VaultPermission extends Permission {

    /**
     * Sole source of model access; the provider holds no other state.
     */
    private final Hierarchy core;

    /** Creates the provider over Hierarchy's {@code core}. */
    public VaultPermission(final Hierarchy core) {
        this.core = core;
    }

    @Override
    public String getName() {
        return "Hierarchy";
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean hasSuperPermsCompat() {
        return true;
    }

    @Override
    public boolean hasGroupSupport() {
        return true;
    }

    @Override
    public boolean playerHas(final String world, final String player, final String permission) {
        final User user = this.user(player);
        // An unknown player is reported as lacking every permission.
        return user != null && this.core.users().resolve(user, this.context(world)).has(permission);
    }

    @Override
    public boolean playerAdd(final String world, final String player, final String permission) {
        final User user = this.user(player);
        if (user == null) {
            return false;
        }

        // A null world is stored as "", matching the context that context(null) resolves in, so a
        // grant made without a world applies in null-world checks.
        user.addPermission(PermissionEntry.of(permission, true, world == null ? "" : world, "", 0L));
        this.commit(user);
        return true;
    }

    @Override
    public boolean playerRemove(final String world, final String player, final String permission) {
        final User user = this.user(player);
        if (user == null) {
            return false;
        }

        // The same world mapping is used as in playerAdd, so removal matches the entry an add with
        // that world created. Commit and the return value both depend on whether anything was
        // removed.
        final boolean changed = user.removePermission(permission, world == null ? "" : world, "");
        if (changed) {
            this.commit(user);
        }
        return changed;
    }

    @Override
    public boolean groupHas(final String world, final String group, final String permission) {
        final Group target = this.core.groups().group(group);
        if (target == null) {
            return false;
        }

        // The probe has a random UUID, a blank name and only this group. It is resolved in memory
        // and never passed to commit(), so nothing about it is saved.
        final User probe = new User(UUID.randomUUID(), "");
        probe.addGroup(target.name(), 0L);
        return this.core.users().resolve(probe, this.context(world)).has(permission);
    }

    @Override
    public boolean groupAdd(final String world, final String group, final String permission) {
        final Group target = this.core.groups().group(group);
        if (target == null) {
            return false;
        }

        target.addPermission(PermissionEntry.of(permission, true, world == null ? "" : world, "", 0L));
        // The group is saved first, then refreshAll() re-applies permissions for every online
        // player, since any of them may hold the group.
        this.core.saveGroup(target);
        this.core.refreshAll();
        return true;
    }

    @Override
    public boolean groupRemove(final String world, final String group, final String permission) {
        final Group target = this.core.groups().group(group);
        if (target == null) {
            return false;
        }

        final boolean changed = target.removePermission(permission, world == null ? "" : world, "");
        if (changed) {
            this.core.saveGroup(target);
            this.core.refreshAll();
        }
        return changed;
    }

    @Override
    public boolean playerInGroup(final String world, final String player, final String group) {
        final User user = this.user(player);
        // Only direct membership on the user is checked; the world is ignored and no resolution
        // happens, unlike getPlayerGroups.
        return user != null && user.inGroup(group);
    }

    @Override
    public boolean playerAddGroup(final String world, final String player, final String group) {
        final User user = this.user(player);
        // A group name the model does not know is refused before the user is touched.
        if (user == null || !this.core.groups().exists(group)) {
            return false;
        }

        final boolean changed = user.addGroup(group, 0L);
        if (changed) {
            this.commit(user);
        }
        return changed;
    }

    @Override
    public boolean playerRemoveGroup(final String world, final String player, final String group) {
        final User user = this.user(player);
        if (user == null) {
            return false;
        }

        final boolean changed = user.removeGroup(group);
        if (changed) {
            this.commit(user);
        }
        return changed;
    }

    @Override
    public String[] getPlayerGroups(final String world, final String player) {
        final User user = this.user(player);
        if (user == null) {
            return new String[0];
        }

        // The list comes from the resolved view, so it can differ from the user's direct
        // memberships that playerInGroup checks.
        final List<String> groups = this.core.users().resolve(user, this.context(world)).groups();
        return groups.toArray(new String[0]);
    }

    @Override
    public String getPrimaryGroup(final String world, final String player) {
        final User user = this.user(player);
        // An unknown player gets "" rather than null.
        return user == null ? "" : this.core.users().resolve(user, this.context(world)).primaryGroup();
    }

    @Override
    public String[] getGroups() {
        return this.core.groups().names().toArray(new String[0]);
    }

    private Context context(final String world) {
        // Null becomes "" so every lookup and every add or remove shares one convention for the
        // world.
        return this.core.context(world == null ? "" : world);
    }

    /**
     * Null or empty names and names without a UUID give null. Otherwise the cached user is used,
     * or the user is read by UUID and name.
     */
    private User user(final String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        final UUID uuid = this.core.lookup(name);
        if (uuid == null) {
            return null;
        }

        final User cached = this.core.users().cached(uuid);
        return cached != null ? cached : this.core.users().read(uuid, name);
    }

    /**
     * Save, then invalidate, then refresh: the refresh must see the saved change and not a stale
     * cached resolution.
     */
    private void commit(final User user) {
        this.core.users().save(user);
        this.core.users().invalidate(user.uuid());
        this.core.platform().refresh(user.uuid());
    }
}
