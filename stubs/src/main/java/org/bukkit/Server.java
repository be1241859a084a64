/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    String getName();
    String getBukkitVersion();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID uuid);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    PluginManager getPluginManager();
    ConsoleCommandSender getConsoleSender();
    int getMaxPlayers();
    ScoreboardManager getScoreboardManager();
    ServicesManager getServicesManager();
}
