package org.vallano.bukkit;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.vallano.Hierarchy;
import org.vallano.api.ApiBridge;
import org.vallano.api.HierarchyProvider;
import org.vallano.bukkit.hook.PapiHook;
import org.vallano.bukkit.hook.VaultHook;
import org.vallano.bukkit.listener.ConnectionListener;
import org.vallano.command.Commands;

/**
 * plugin entry point. wires every feature of the permission system together and tears
 * it down again on shutdown.
 */
public final class HierarchyBukkit extends JavaPlugin implements Listener {

    private final PapiHook papi = new PapiHook();
    private final VaultHook vault = new VaultHook();

    private Hierarchy core;
    private BukkitPlatform platform;
    private PermissionInjector injector;
    private TabService tab;

    @Override
    public void onEnable() {
        // create the core and start it before anything else.
        platform = new BukkitPlatform(this, () -> core == null ? "global" : core.settings().serverName());
        core = new Hierarchy(platform);
        try {
            core.start();
        } catch (final Exception exception) {
            getLogger().log(Level.SEVERE, "the startup failed, disabling the plugin", exception);
            // later steps need a started core, so a failed start disables the plugin and stops
            // here.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // hook optional dependencies once their plugins are available.
        papi.connect();
        final Formats formats = new Formats(core, papi);

        // replace the permission handling and register a refresh hook with the platform
        // so changes to a user are applied at once.
        injector = new PermissionInjector(this, core);
        tab = new TabService(this, core, formats);
        // the hook runs the injector before the tab update, so display formats see recalculated
        // permissions.
        platform.refreshHook(player -> {
            injector.refresh(player);
            tab.apply(player);
        });

        // listeners for connections and chat.
        getServer().getPluginManager().registerEvents(new ConnectionListener(core, injector, tab, formats), this);
        // registering this class lets onPluginEnable connect hooks whose plugin enables after this
        // one.
        getServer().getPluginManager().registerEvents(this, this);
        new ChatService(this, core, formats).register();

        // bind the command executor and tab completer.
        final PluginCommand command = getCommand("hierarchy");
        if (command != null) {
            final CommandBridge bridge = new CommandBridge(new Commands(core));
            command.setExecutor(bridge);
            command.setTabCompleter(bridge);
        }

        // pick up players that are already online, this happens on a reload.
        for (final Player player : Bukkit.getOnlinePlayers()) {
            injector.attach(player);
            platform.async(() -> {
                core.users().load(player.getUniqueId(), player.getName());
                platform.refresh(player.getUniqueId());
            });
        }

        // start the tab updates and publish the api for other plugins.
        tab.start();
        // the api is published last, once every service it reaches is in place.
        HierarchyProvider.register(new ApiBridge(core));
        if (core.settings().vault()) vault.connect(this, core);
    }

    @Override
    public void onDisable() {
        // the api goes first so other plugins stop using it while the services are torn down.
        HierarchyProvider.unregister();
        if (tab != null) {
            tab.stop();
            tab.release();
        }
        // fields stay null when startup failed, so each teardown step checks before use.
        if (injector != null) injector.detachAll();
        if (core != null) core.shutdown();
    }

    /**
     * connect optional dependencies as soon as their plugin finishes enabling. this also
     * covers a server that loads plugins in an order that put this plugin first.
     */
    @EventHandler
    public void onPluginEnable(final PluginEnableEvent event) {
        final String name = event.getPlugin().getName();
        if (name.equals("PlaceholderAPI")) papi.connect();
        else if (name.equals("Vault") && core != null && core.settings().vault()) vault.connect(this, core);
    }
}
