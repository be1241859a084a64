/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Player;

public interface World {
    String getName();
    List<Player> getPlayers();
}
