/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();
    boolean hasEntry(String entry);
    void addEntry(String entry);
    boolean removeEntry(String entry);
    Set<String> getEntries();
    void unregister();
}
