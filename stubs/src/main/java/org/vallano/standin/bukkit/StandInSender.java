/* Part of the stand-in Bukkit server (a plain stand-in for the host program, not the real server). */
package org.vallano.standin.bukkit;

import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissibleBase;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** A player or the console: messages go to the server's output, permissions live in the perm field. */
abstract class StandInSender implements CommandSender {

    protected final StandInServer server;
    private final String name;
    private final boolean op;
    /** Replaced by plugins that inject their own permission handling, as on a real server. */
    private volatile PermissibleBase perm;

    StandInSender(final StandInServer server, final String name, final boolean op) {
        this.server = server;
        this.name = name;
        this.op = op;
        this.perm = new PermissibleBase(this);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(final String message) {
        server.print(name, message);
    }

    /**
     * Fixed at construction, so players are never op here, while Bukkit reads the server's
     * operator list.
     */
    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public boolean isPermissionSet(final String node) {
        return perm.isPermissionSet(node);
    }

    @Override
    public boolean isPermissionSet(final Permission permission) {
        return perm.isPermissionSet(permission);
    }

    @Override
    public boolean hasPermission(final String node) {
        return perm.hasPermission(node);
    }

    @Override
    public boolean hasPermission(final Permission permission) {
        return perm.hasPermission(permission);
    }

    @Override
    public PermissionAttachment addAttachment(final Plugin plugin) {
        return perm.addAttachment(plugin);
    }

    @Override
    public void removeAttachment(final PermissionAttachment attachment) {
        perm.removeAttachment(attachment);
    }

    @Override
    public void recalculatePermissions() {
        perm.recalculatePermissions();
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return perm.getEffectivePermissions();
    }
}
