/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin main class; the server hands it its description, folder and commands before enabling it. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private volatile boolean enabled;

    /** Called by the server that loaded the plugin, before it is enabled. */
    public final void init(final Server host, final PluginDescriptionFile file, final File folder, final ClassLoader classLoader) {
        this.server = host;
        this.description = file;
        this.dataFolder = folder;
        this.loader = classLoader;
        this.logger = Logger.getLogger(file.getName());
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plugin, running onEnable or onDisable. */
    public final void setEnabled(final boolean value) {
        if (enabled != value) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public InputStream getResource(final String name) {
        try {
            final URL url = loader.getResource(name);
            return url == null ? null : url.openStream();
        } catch (final IOException exception) {
            return null;
        }
    }

    public Map<String, PluginCommand> commands() {
        return commands;
    }

    /**
     * Only the exact plugin.yml name matches; Bukkit also matches case-insensitively.
     */
    public PluginCommand getCommand(final String name) {
        return commands.get(name);
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
