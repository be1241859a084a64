/*
 * Adapts the core's platform contract to a Bukkit plugin. It wraps players together with the
 * configured server name, maps seconds to scheduler ticks, and routes refreshes through a hook on
 * the server thread. When the plugin is disabled, async and sync work runs inline because the
 * scheduler no longer accepts the plugin's tasks.
 */
package org.vallano.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.vallano.platform.Platform;
import org.vallano.platform.PlatformPlayer;

/**
 * The <code>Platform</code> of Bukkit based servers.
 *
 * <p>Tasks are scheduled through the Bukkit scheduler.</p>
 */
public final class BukkitPlatform implements Platform {

  private final JavaPlugin plugin;
  private final Supplier<String> serverName;
  /**
   * A no-op until refreshHook is set, so refreshes before then do nothing.
   */
  private Consumer<Player> refreshHook = player -> {
  };

  public BukkitPlatform(final JavaPlugin plugin, final Supplier<String> serverName) {
    this.plugin = plugin;
    this.serverName = serverName;
  }

  /** Sets the action that refreshes an online player after a change. */
  public void refreshHook(final Consumer<Player> hook) {
    this.refreshHook = hook;
  }

  @Override
  public String kind() {
    return Bukkit.getName() + " " + Bukkit.getBukkitVersion();
  }

  @Override
  public String version() {
    try {
      // Tries getPluginMeta reflectively. Any reflective or runtime failure falls back to the
      // plugin description version.
      final Object meta = plugin.getClass().getMethod("getPluginMeta").invoke(plugin);
      return String.valueOf(meta.getClass().getMethod("getVersion").invoke(meta));
    } catch (final ReflectiveOperationException | RuntimeException ignored) {
      return plugin.getDescription().getVersion();
    }
  }

  @Override
  public File dataFolder() {
    return plugin.getDataFolder();
  }

  @Override
  public InputStream resource(final String name) {
    return plugin.getResource(name);
  }

  @Override
  public void info(final String message) {
    plugin.getLogger().info(message);
  }

  @Override
  public void warn(final String message) {
    plugin.getLogger().warning(message);
  }

  @Override
  public void error(final String message, final Throwable error) {
    plugin.getLogger().log(Level.SEVERE, message, error);
  }

  @Override
  public void async(final Runnable task) {
    // Runs inline once disabled, which lets shutdown-time saves still execute.
    if (!plugin.isEnabled()) {
      task.run();
    } else {
      Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }
  }

  @Override
  public void sync(final Runnable task) {
    // Runs inline when already on the main thread, avoiding a one-tick delay.
    if (Bukkit.isPrimaryThread() || !plugin.isEnabled()) {
      task.run();
    } else {
      Bukkit.getScheduler().runTask(plugin, task);
    }
  }

  @Override
  public void repeat(final Runnable task, final long seconds) {
    // Converts at 20 ticks per second with a 20-tick minimum: 5 s gives 100 ticks, 0 s gives 20.
    // The first run comes after one full period, and the task runs off the main thread.
    final long ticks = Math.max(20L, seconds * 20L);
    Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, ticks, ticks);
  }

  @Override
  public Collection<? extends PlatformPlayer> onlinePlayers() {
    final Collection<? extends Player> online = Bukkit.getOnlinePlayers();
    // The server name supplier is read per player on each call.
    final Collection<PlatformPlayer> wrapped = new ArrayList<>(online.size());
    for (final Player player : online) {
      wrapped.add(new BukkitPlayer(player, serverName.get()));
    }
    return wrapped;
  }

  @Override
  public PlatformPlayer player(final UUID uuid) {
    final Player player = Bukkit.getPlayer(uuid);
    return player == null ? null : new BukkitPlayer(player, serverName.get());
  }

  @Override
  public PlatformPlayer player(final String name) {
    final Player player = Bukkit.getPlayerExact(name);
    return player == null ? null : new BukkitPlayer(player, serverName.get());
  }

  @Override
  @SuppressWarnings("deprecation")
  public UUID offlineUuid(final String name) {
    try {
      final OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
      // Returns null for a name that never played and is not online, so the core lookup can yield
      // null.
      if (offline == null || (!offline.isOnline() && !offline.hasPlayedBefore())) {
        return null;
      }
      return offline.getUniqueId();
    } catch (final RuntimeException ignored) {
      return null;
    }
  }

  @Override
  public void refresh(final UUID uuid) {
    // The refresh hook runs on the server thread.
    sync(() -> {
      // The player is looked up when the task runs, so a player who left in the meantime is
      // skipped.
      final Player player = Bukkit.getPlayer(uuid);
      if (player != null) {
        refreshHook.accept(player);
      }
    });
  }
}
