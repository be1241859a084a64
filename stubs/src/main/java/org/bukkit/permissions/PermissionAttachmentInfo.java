/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.permissions;

public final class PermissionAttachmentInfo {

    private final boolean value;

    public PermissionAttachmentInfo(final Permissible permissible, final String permission,
                                    final PermissionAttachment attachment, final boolean value) {
        // Only value is kept; Bukkit also keeps the other arguments.
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
