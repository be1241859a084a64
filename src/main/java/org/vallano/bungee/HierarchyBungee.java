/*
 * Plugin lifecycle on the proxy. onEnable builds the platform, then the core, and stops early if
 * core start-up throws, leaving no tab, listener, command or API registration. When start-up
 * succeeds it wires the tab into the platform, registers the listener and command, starts the
 * animation, loads players already online, and registers the API last. onDisable null-checks each
 * part so it also works after a failed start.
 */
package org.vallano.bungee;

import java.util.logging.Level;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;

import org.vallano.Hierarchy;
import org.vallano.api.ApiBridge;
import org.vallano.api.HierarchyProvider;
import org.vallano.command.Commands;

/** BungeeCord entry point: builds the core on the proxy. */
public final class HierarchyBungee extends Plugin {

    private Hierarchy core;
    private BungeePlatform platform;
    private BungeeTab tab;

    @Override
    public void onEnable() {
        // The lambda reads the core field at call time, so it yields "global" until the core is
        // assigned.
        platform = new BungeePlatform(this, () -> core == null ? "global" : core.settings().serverName());
        core = new Hierarchy(platform);
        try {
            core.start();
        } catch (Exception failure) {
            getLogger().log(Level.SEVERE, "the startup failed, the plugin stays inactive", failure);
            // tab stays null here, which is why onDisable checks it before stopping.
            return;
        }
        tab = new BungeeTab(this, core);
        // Wired before the listener is registered, so refreshes triggered by events reach the tab
        // renderer.
        platform.refreshHook(player -> tab.apply(player));
        getProxy().getPluginManager().registerListener(this, new BungeeListener(core, tab));
        getProxy().getPluginManager().registerCommand(this, new BungeeCommandBridge(new Commands(core)));
        tab.start();

        // Players who joined before the listener was registered got no login handling, so they are
        // loaded here instead.
        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) { // players already online
            platform.async(() -> {
                core.users().load(player.getUniqueId(), player.getName());
                tab.apply(player);
            });
        }
        HierarchyProvider.register(new ApiBridge(core));
    }

    @Override
    public void onDisable() {
        // Runs even after a failed start, when nothing was registered.
        HierarchyProvider.unregister();
        if (tab != null) {
            tab.stop();
        }
        if (core != null) {
            core.shutdown();
        }
    }
}
