package org.vallano.bukkit;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.vallano.Hierarchy;
import org.vallano.model.Tristate;
import org.vallano.permission.Resolved;

/**
 * drop-in replacement for the permission handling of a player entity. every check is
 * answered from the hierarchy snapshot, falling back to the inherited handling when no
 * decision is recorded. a recorded negative wins over the inherited handling as well.
 */
public final class HierarchyPermissible extends PermissibleBase {

    /**
     * this permissible is bound to one player and resolves against that player's current world on
     * every check.
     */
    private final Player player;
    private final Hierarchy core;
    private final PermissibleBase previous;

    public HierarchyPermissible(final Player player, final Hierarchy core, final PermissibleBase previous) {
        super(player);
        this.player = player;
        this.core = core;
        this.previous = previous;
    }

    public PermissibleBase previous() { return previous; }

    /**
     * a node counts as set when the snapshot defines it, even if the inherited handling has no
     * entry for it.
     */
    @Override
    public boolean isPermissionSet(final String name) {
        return state(name).defined() || super.isPermissionSet(name);
    }

    @Override
    public boolean isPermissionSet(final Permission permission) {
        return isPermissionSet(permission.getName());
    }

    /**
     * a defined snapshot value, true or false, always wins; only an undefined one falls through to
     * the inherited checks.
     */
    @Override
    public boolean hasPermission(final String name) {
        final Tristate state = state(name);
        return state.defined() ? state.asBoolean() : super.hasPermission(name);
    }

    @Override
    public boolean hasPermission(final Permission permission) {
        final Tristate state = state(permission.getName());
        return state.defined() ? state.asBoolean() : super.hasPermission(permission);
    }

    /**
     * snapshot nodes are added beside the inherited ones without any attachment, so the same name
     * can appear twice with different values.
     */
    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        final Set<PermissionAttachmentInfo> effective = new HashSet<>(super.getEffectivePermissions());
        // add the resolved nodes of the hierarchy snapshot.
        for (final Map.Entry<String, Boolean> entry : snapshot().nodes().entrySet()) {
            effective.add(new PermissionAttachmentInfo(player, entry.getKey(), null, entry.getValue()));
        }
        return effective;
    }

    private Tristate state(final String name) {
        return snapshot().check(name);
    }

    /**
     * the snapshot is looked up on every call, so a world change takes effect without a refresh.
     */
    private Resolved snapshot() {
        return core.snapshot(player.getUniqueId(), core.context(player.getWorld().getName()));
    }
}
