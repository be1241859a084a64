/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.permissions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * The permission handling of a player or the console: the values of its attachments, and for a
 * node nobody set, whether the holder is an operator.
 */
public class PermissibleBase implements Permissible {

    private final ServerOperator opable;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final Map<String, PermissionAttachmentInfo> permissions = new ConcurrentHashMap<>();

    public PermissibleBase(final ServerOperator opable) {
        this.opable = opable;
    }

    @Override
    public boolean isOp() {
        return opable != null && opable.isOp();
    }

    @Override
    public boolean isPermissionSet(final String name) {
        return permissions.containsKey(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public boolean isPermissionSet(final Permission permission) {
        return isPermissionSet(permission.getName());
    }

    @Override
    public boolean hasPermission(final String name) {
        final PermissionAttachmentInfo info = permissions.get(name.toLowerCase(Locale.ROOT));
        // Bukkit checks a registered permission's default first, but this stub falls back to isOp
        // for any unset node.
        return info == null ? isOp() : info.getValue();
    }

    @Override
    public boolean hasPermission(final Permission permission) {
        return hasPermission(permission.getName());
    }

    @Override
    public synchronized PermissionAttachment addAttachment(final Plugin plugin) {
        final PermissionAttachment attachment = new PermissionAttachment(this);
        attachments.add(attachment);
        recalculatePermissions();
        return attachment;
    }

    @Override
    public synchronized void removeAttachment(final PermissionAttachment attachment) {
        attachments.remove(attachment);
        recalculatePermissions();
    }

    @Override
    public synchronized void recalculatePermissions() {
        permissions.clear();
        for (final PermissionAttachment attachment : attachments) {
            // Bukkit also adds default permissions and the children of each node, but this stub
            // copies attachment values only.
            attachment.getPermissions().forEach((name, value) ->
                    permissions.put(name, new PermissionAttachmentInfo(this, name, attachment, value)));
        }
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return new HashSet<>(permissions.values());
    }
}
