/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
