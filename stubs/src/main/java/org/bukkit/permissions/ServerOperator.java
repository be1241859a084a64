/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
