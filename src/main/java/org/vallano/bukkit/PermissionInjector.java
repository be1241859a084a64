/*
 * puts the hierarchy permissions into players by one of two routes: swapping the permissible field
 * of the player entity, found once by reflection, for a HierarchyPermissible that answers from the
 * live snapshot, or filling a permission attachment from the resolved nodes. the replaced map
 * keeps each swapped-out handler so detach can write it back, and the attachments map keeps the
 * current attachment per player so a rebuild can remove the old one first. refresh re-applies
 * attachments, while injected players need only a recalculation.
 */
package org.vallano.bukkit;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.vallano.Hierarchy;
import org.vallano.permission.Resolved;

/**
 * puts the hierarchy permissions into a player. the handler of the player entity is
 * replaced by a permissible that answers from the hierarchy snapshot. when injection is
 * disabled or the handler cannot be replaced, a permission attachment is used instead.
 */
public final class PermissionInjector {

    /**
     * the handler that sat in the field before the swap, keyed by player uuid; detach restores it
     * from here.
     */
    private final Map<UUID, PermissibleBase> replaced = new ConcurrentHashMap<>();
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    private final Plugin plugin;
    private final Hierarchy core;
    private Field field;
    /**
     * makes the field search run once; if it found nothing, field stays null and every later
     * player falls back to attachments.
     */
    private boolean searched;
    /**
     * keeps the fallback warning to a single log line, however many players hit it.
     */
    private boolean reported;

    public PermissionInjector(final Plugin plugin, final Hierarchy core) {
        this.plugin = plugin;
        this.core = core;
    }

    /**
     * hook a player. safe to call more than once for the same player.
     */
    public void attach(final Player player) {
        if (!core.settings().injectPermissions()) {
            applyAttachment(player);
            return;
        }
        final Field target = field(player);
        if (target == null) {
            if (!reported) {
                reported = true;
                plugin.getLogger().warning("could not replace the permission handler, falling back to permission attachments");
            }
            applyAttachment(player);
            return;
        }
        try {
            final Object current = target.get(player);
            // an already swapped handler returns here, which is what makes repeated attach calls
            // harmless instead of wrapping one HierarchyPermissible in another.
            if (current instanceof HierarchyPermissible) return;
            // a field value that is not a PermissibleBase gets a fresh PermissibleBase as the
            // fallback for undecided checks.
            final PermissibleBase previous = current instanceof PermissibleBase
                    ? (PermissibleBase) current
                    : new PermissibleBase(player);
            replaced.put(player.getUniqueId(), previous);
            target.set(player, new HierarchyPermissible(player, core, previous));
        } catch (final IllegalAccessException | RuntimeException exception) {
            plugin.getLogger().warning("could not replace the permission handler of " + player.getName() + ": " + exception.getMessage());
            applyAttachment(player);
        }
    }

    /** remove the attachment and restore the previous handler. */
    public void detach(final Player player) {
        final PermissionAttachment attachment = attachments.remove(player.getUniqueId());
        if (attachment != null) player.removeAttachment(attachment);
        final PermissibleBase previous = replaced.remove(player.getUniqueId());
        // uses only the cached field and never searches; with no field found there is nothing to
        // restore.
        final Field target = field;
        if (previous != null && target != null) {
            try {
                target.set(player, previous);
            } catch (final IllegalAccessException | RuntimeException ignored) {
                // restoring is best effort.
            }
        }
    }

    /** recalculate the permissions of a player after the hierarchy changed. */
    public void refresh(final Player player) {
        player.recalculatePermissions();
        // injected players answer from the snapshot on each check, so only attachment users, or
        // everyone when injection is off, get their attachment rebuilt.
        if (attachments.containsKey(player.getUniqueId()) || !core.settings().injectPermissions()) {
            applyAttachment(player);
        }
    }

    /** restore everyone, used when the plugin shuts down. */
    public void detachAll() {
        for (final Player player : Bukkit.getOnlinePlayers()) detach(player);
        // also drops entries of players who are no longer online and so were not detached above.
        replaced.clear();
        attachments.clear();
    }

    private void applyAttachment(final Player player) {
        // the old attachment is removed first, otherwise nodes dropped from the hierarchy would
        // stay granted by the stale one.
        final PermissionAttachment previous = attachments.remove(player.getUniqueId());
        if (previous != null) player.removeAttachment(previous);
        final PermissionAttachment attachment = player.addAttachment(plugin);
        final Resolved resolved = core.snapshot(player.getUniqueId(), core.context(player.getWorld().getName()));
        for (final Map.Entry<String, Boolean> entry : resolved.nodes().entrySet()) {
            final String node = entry.getKey();
            // a wildcard is expanded against the registered permissions.
            if (node.endsWith("*")) {
                // for "essentials.*" the prefix is "essentials." and each registered permission
                // whose lowercased name starts with it, such as "essentials.fly", gets the node's
                // value; a bare "*" gives an empty prefix and matches every registered permission.
                final String prefix = node.substring(0, node.length() - 1);
                for (final Permission permission : Bukkit.getPluginManager().getPermissions()) {
                    if (permission.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                        attachment.setPermission(permission, entry.getValue());
                    }
                }
            } else {
                attachment.setPermission(node, entry.getValue());
            }
        }
        attachments.put(player.getUniqueId(), attachment);
    }

    private Field field(final Player player) {
        if (searched) return field;
        searched = true;
        // the permissible field is found by its type, walking up the class hierarchy.
        Class<?> type = player.getClass();
        // the nearest class wins: the first declared field whose type is PermissibleBase or a
        // subclass is taken, and superclasses are only searched while none is found.
        while (type != null && field == null) {
            for (final Field candidate : type.getDeclaredFields()) {
                if (!PermissibleBase.class.isAssignableFrom(candidate.getType())) continue;
                try {
                    candidate.setAccessible(true);
                    field = candidate;
                } catch (final RuntimeException ignored) {
                    // when setAccessible throws, field stays null and the loop moves on to the
                    // superclass.
                    field = null;
                }
                break;
            }
            type = type.getSuperclass();
        }
        return field;
    }
}
