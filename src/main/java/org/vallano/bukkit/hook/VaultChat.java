/*
 * Answers Vault chat queries from the loaded Hierarchy model. Player prefixes and suffixes come
 * from the user's resolved view in the world's context. Group prefixes, suffixes and the weight
 * come straight from the stored group. A player write first looks the user up by name through
 * user(), changes the user and then runs commit(). A group write saves the group and then
 * refreshes everyone. Unknown players or groups give an empty string to prefix and suffix getters,
 * and a missing player makes a setter do nothing.
 */
package org.vallano.bukkit.hook;

import java.util.UUID;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.vallano.Hierarchy;
import org.vallano.model.Group;
import org.vallano.model.User;

/**
 * Serves Vault chat lookups from the loaded group and user model. Info nodes it does not store
 * report the supplied fallback; info setters are accepted and ignored.
 */
public final class VaultChat extends Chat {

    /**
     * Every lookup and write goes through this reference: groups, users, name-to-UUID lookup,
     * context building and the platform refresh.
     */
    private final Hierarchy core;

    /** Creates the chat provider over the paired {@code permission}. */
    public VaultChat(final Permission permission, final Hierarchy core) {
        // Vault's Chat base class takes the Permission provider it is paired with; the shared core
        // is kept separately for direct model access.
        super(permission);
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
    public String getPlayerPrefix(final String world, final String player) {
        final User user = this.user(player);
        // The prefix is taken from the resolved view, not the user's own field, so it reflects
        // whatever the resolver combines for that world; the world string is handed to context()
        // unchanged, null included.
        return user == null ? "" : this.core.users().resolve(user, this.core.context(world)).prefix();
    }

    @Override
    public void setPlayerPrefix(final String world, final String player, final String prefix) {
        final User user = this.user(player);
        if (user != null) {
            // The value is written on the user itself; the resolved prefix that getPlayerPrefix
            // reads only reflects it after commit() invalidates the cached entry.
            user.prefix(prefix);
            this.commit(user);
        }
    }

    @Override
    public String getPlayerSuffix(final String world, final String player) {
        final User user = this.user(player);
        return user == null ? "" : this.core.users().resolve(user, this.core.context(world)).suffix();
    }

    @Override
    public void setPlayerSuffix(final String world, final String player, final String suffix) {
        final User user = this.user(player);
        if (user != null) {
            user.suffix(suffix);
            this.commit(user);
        }
    }

    @Override
    public String getGroupPrefix(final String world, final String group) {
        final Group target = this.core.groups().group(group);
        // Group getters read the stored group directly, with no context resolution, so the world
        // argument has no effect here.
        return target == null ? "" : target.prefix();
    }

    @Override
    public void setGroupPrefix(final String world, final String group, final String prefix) {
        final Group target = this.core.groups().group(group);
        if (target != null) {
            target.prefix(prefix);
            // The group is saved before refreshAll() because any online member may now show a
            // different prefix.
            this.core.saveGroup(target);
            this.core.refreshAll();
        }
    }

    @Override
    public String getGroupSuffix(final String world, final String group) {
        final Group target = this.core.groups().group(group);
        return target == null ? "" : target.suffix();
    }

    @Override
    public void setGroupSuffix(final String world, final String group, final String suffix) {
        final Group target = this.core.groups().group(group);
        if (target != null) {
            target.suffix(suffix);
            this.core.saveGroup(target);
            this.core.refreshAll();
        }
    }

    @Override
    public int getPlayerInfoInteger(final String world, final String player, final String node, final int fallback) {
        return fallback;
    }

    @Override
    public void setPlayerInfoInteger(final String world, final String player, final String node, final int value) {
    }

    @Override
    public int getGroupInfoInteger(final String world, final String group, final String node, final int fallback) {
        // Only the node "weight", matched case-insensitively, is served. For example, ("admin",
        // "WEIGHT", 0) gives admin's weight when the group exists, while ("admin", "rank", 0)
        // gives 0. A null group short-circuits to the fallback before any lookup.
        return group != null && node.equalsIgnoreCase("weight") && this.core.groups().exists(group)
                ? this.core.groups().group(group).weight()
                : fallback;
    }

    @Override
    public void setGroupInfoInteger(final String world, final String group, final String node, final int value) {
    }

    @Override
    public double getPlayerInfoDouble(final String world, final String player, final String node, final double fallback) {
        return fallback;
    }

    @Override
    public void setPlayerInfoDouble(final String world, final String player, final String node, final double value) {
    }

    @Override
    public double getGroupInfoDouble(final String world, final String group, final String node, final double fallback) {
        return fallback;
    }

    @Override
    public void setGroupInfoDouble(final String world, final String group, final String node, final double value) {
    }

    @Override
    public boolean getPlayerInfoBoolean(final String world, final String player, final String node, final boolean fallback) {
        return fallback;
    }

    @Override
    public void setPlayerInfoBoolean(final String world, final String player, final String node, final boolean value) {
    }

    @Override
    public boolean getGroupInfoBoolean(final String world, final String group, final String node, final boolean fallback) {
        return fallback;
    }

    @Override
    public void setGroupInfoBoolean(final String world, final String group, final String node, final boolean value) {
    }

    @Override
    public String getPlayerInfoString(final String world, final String player, final String node, final String fallback) {
        return fallback;
    }

    @Override
    public void setPlayerInfoString(final String world, final String player, final String node, final String value) {
    }

    @Override
    public String getGroupInfoString(final String world, final String group, final String node, final String fallback) {
        // An unknown group gives the caller's fallback here, not the empty string the prefix
        // getters return.
        final Group target = this.core.groups().group(group);
        if (target == null) {
            return fallback;
        }

        // "prefix" and "suffix" are also served as info strings, case-insensitively, with the same
        // stored values the dedicated getters read.
        if (node.equalsIgnoreCase("prefix")) {
            return target.prefix();
        }
        if (node.equalsIgnoreCase("suffix")) {
            return target.suffix();
        }

        return fallback;
    }

    @Override
    public void setGroupInfoString(final String world, final String group, final String node, final String value) {
    }

    /**
     * A null or empty name, or one the core cannot map to a UUID, yields null, which every caller
     * treats as an unknown player. A cached user is preferred; otherwise the user is read by UUID
     * and name.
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
     * Saving comes first so the stored copy holds the change. Invalidating then makes the next
     * resolve rebuild from the changed user. Refreshing asks the platform to re-apply the result
     * for that UUID.
     */
    private void commit(final User user) {
        this.core.users().save(user);
        this.core.users().invalidate(user.uuid());
        this.core.platform().refresh(user.uuid());
    }
}
