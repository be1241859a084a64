/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.permissions;

import java.util.Locale;

/** A permission that a plugin declares in its plugin.yml. */
public final class Permission {

    private final String name;

    public Permission(final String name) {
        this.name = name.toLowerCase(Locale.ROOT);
    }

    public String getName() {
        return name;
    }
}
