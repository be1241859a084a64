/*
 * Adapts the core's Platform interface to the BungeeCord proxy. Logging, the data folder, bundled
 * resources and the plugin version come from the plugin handle, scheduling goes through the proxy
 * scheduler, and player lookups wrap each ProxiedPlayer in a BungeePlayer. The server name is read
 * through a supplier on every name() call instead of being fixed at construction. refresh(uuid)
 * passes online players to a hook that starts as a no-op and only does real work after refreshHook
 * has been called.
 */
package org.vallano.bungee;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import org.vallano.platform.Platform;
import org.vallano.platform.PlatformPlayer;

/** BungeeCord surface. */
public final class BungeePlatform implements Platform {

    private final Plugin plugin;
    /**
     * Evaluated on each name() call, so later changes in what the supplier returns are seen
     * without rebuilding the platform.
     */
    private final Supplier<String> serverName;
    /**
     * The no-op default means refresh calls made before refreshHook is wired are dropped instead
     * of failing on a null hook.
     */
    private Consumer<ProxiedPlayer> refreshHook = player -> {};

    public BungeePlatform(final Plugin plugin, final Supplier<String> serverName) {
        this.plugin = plugin;
        this.serverName = serverName;
    }

    /** Wires the tab renderer once it exists (the platform is built before the core). */
    public void refreshHook(final Consumer<ProxiedPlayer> refreshHook) {
        this.refreshHook = refreshHook;
    }

    public String name() {
        return serverName.get();
    }

    @Override
    public String kind() {
        return "BungeeCord " + ProxyServer.getInstance().getVersion();
    }

    @Override
    public String version() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public File dataFolder() {
        return plugin.getDataFolder();
    }

    @Override
    public InputStream resource(final String path) {
        return plugin.getResourceAsStream(path);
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
    public void error(final String message, final Throwable cause) {
        plugin.getLogger().log(Level.SEVERE, message, cause);
    }

    @Override
    public void async(final Runnable task) {
        ProxyServer.getInstance().getScheduler().runAsync(plugin, task);
    }

    /** BungeeCord has no main-thread requirement, so synchronous work simply runs inline. */
    @Override
    public void sync(final Runnable task) {
        task.run();
    }

    @Override
    public void repeat(final Runnable task, final long seconds) {
        // Clamped to at least one second, so 0 or a negative value runs every second; the first
        // run also waits one full interval.
        long interval = Math.max(1L, seconds);
        ProxyServer.getInstance().getScheduler()
                .schedule(plugin, task, interval, interval, TimeUnit.SECONDS);
    }

    @Override
    public Collection<? extends PlatformPlayer> onlinePlayers() {
        Collection<ProxiedPlayer> online = ProxyServer.getInstance().getPlayers();
        // Each call builds a new list of new wrappers, so wrapper identity differs between calls.
        Collection<PlatformPlayer> wrapped = new ArrayList<>(online.size());
        for (ProxiedPlayer player : online) {
            wrapped.add(new BungeePlayer(player));
        }
        return wrapped;
    }

    @Override
    public PlatformPlayer player(final UUID uuid) {
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(uuid);
        // null when no player with this UUID is online on the proxy.
        return player == null ? null : new BungeePlayer(player);
    }

    @Override
    public PlatformPlayer player(final String name) {
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(name);
        return player == null ? null : new BungeePlayer(player);
    }

    @Override
    public UUID offlineUuid(final String name) {
        // Always null here, so callers resolving names on this platform must handle a missing
        // UUID.
        return null; // the proxy cannot resolve offline names
    }

    @Override
    public void refresh(final UUID uuid) {
        ProxiedPlayer player = ProxyServer.getInstance().getPlayer(uuid);
        // Offline players are skipped and the hook is not called for them.
        if (player != null) {
            refreshHook.accept(player);
        }
    }
}
