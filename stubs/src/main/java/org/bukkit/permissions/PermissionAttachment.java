/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Values a plugin sets on one permissible; every change recalculates it. */
public final class PermissionAttachment {

    private final Permissible permissible;
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    public PermissionAttachment(final Permissible permissible) {
        this.permissible = permissible;
    }

    /**
     * This stub returns its own live map, while Bukkit returns a copy.
     */
    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public void setPermission(final String name, final boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
        permissible.recalculatePermissions();
    }

    public void setPermission(final Permission permission, final boolean value) {
        setPermission(permission.getName(), value);
    }
}
