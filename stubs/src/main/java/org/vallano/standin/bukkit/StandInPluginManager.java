/* Part of the stand-in Bukkit server (a plain stand-in for the host program, not the real server). */
package org.vallano.standin.bukkit;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads plugins from their plugin.yml, enables them, binds their commands and calls events by priority. */
final class StandInPluginManager implements PluginManager {

    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<Permission> permissions = ConcurrentHashMap.newKeySet();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(final StandInServer server) {
        this.server = server;
    }

    /** Loads a plugin from a jar or a class folder holding its plugin.yml. */
    @SuppressWarnings("unchecked")
    JavaPlugin load(final File source) throws Exception {
        final URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        final URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException(source + " holds no plugin.yml");
        }
        final Map<String, Object> meta;
        try (InputStream stream = yml.openStream()) {
            meta = new Yaml().load(stream);
        }
        final PluginDescriptionFile description = new PluginDescriptionFile(
                String.valueOf(meta.get("name")), String.valueOf(meta.get("version")), String.valueOf(meta.get("main")));
        final JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        add(plugin, description, loader);
        final Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) meta.getOrDefault("commands", Map.of());
        declared.forEach((name, options) -> {
            final Object raw = options == null ? null : options.get("aliases");
            final List<String> aliases = new ArrayList<>();
            if (raw instanceof List<?> list) {
                list.forEach(alias -> aliases.add(String.valueOf(alias)));
            } else if (raw != null) {
                aliases.add(String.valueOf(raw));
            }
            final PluginCommand command = new PluginCommand(plugin);
            plugin.commands().put(name, command);
            commands.put(name.toLowerCase(Locale.ROOT), command);
            aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
        });
        ((Map<String, Object>) meta.getOrDefault("permissions", Map.of())).keySet()
                .forEach(name -> permissions.add(new Permission(name)));
        // Only the names under permissions are kept here, while Bukkit also reads each
        // permission's default and children from plugin.yml.
        return plugin;
    }

    /** Takes a plugin in under its description. */
    void add(final JavaPlugin plugin, final PluginDescriptionFile description, final ClassLoader loader) {
        plugin.init(server, description, new File(server.folder(), "plugins/" + description.getName()), loader);
        plugins.put(description.getName(), plugin);
    }

    void enable(final JavaPlugin plugin) {
        try {
            plugin.setEnabled(true);
        } catch (final Throwable error) {
            server.logger().log(Level.SEVERE, "could not enable " + plugin.getName(), error);
            disablePlugin(plugin);
        }
        if (plugin.isEnabled()) {
            callEvent(new PluginEnableEvent(plugin));
        }
    }

    List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    PluginCommand command(final String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public Plugin getPlugin(final String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (final Throwable error) {
            server.logger().log(Level.SEVERE, "could not disable " + plugin.getName(), error);
        }
        // Unlike Bukkit, no PluginDisableEvent is called here, and services the plugin registered
        // stay registered after it is disabled.
        handlers.removeIf(handler -> handler.plugin() == plugin);
        server.cancelTasks(plugin);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void registerEvents(final Listener listener, final Plugin plugin) {
        // Only public methods are scanned, including inherited ones. Bukkit also takes the
        // listener's declared private and protected @EventHandler methods, so those are never
        // called in this stub.
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            registerEvent((Class<? extends Event>) method.getParameterTypes()[0], listener, annotation.priority(), (target, event) -> {
                try {
                    method.invoke(target, event);
                } catch (final InvocationTargetException exception) {
                    throw new EventException(exception.getCause());
                } catch (final IllegalAccessException exception) {
                    throw new EventException(exception);
                }
            }, plugin, annotation.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(final Class<? extends Event> event, final Listener listener, final EventPriority priority,
                              final EventExecutor executor, final Plugin plugin, final boolean ignoreCancelled) {
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public void callEvent(final Event event) {
        // Unlike Bukkit, this stub never checks the calling thread. Bukkit throws
        // IllegalStateException when an asynchronous event is called from the main thread, or a
        // synchronous one from another thread.
        for (final EventPriority priority : EventPriority.values()) {
            for (final Handler handler : handlers) {
                if (handler.priority() != priority || !handler.type().isInstance(event)
                        || (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled())) {
                    continue;
                }
                try {
                    handler.executor().execute(handler.listener(), event);
                } catch (final Throwable error) {
                    Logger.getLogger(handler.plugin().getName()).log(Level.SEVERE,
                            "could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), error);
                }
            }
        }
    }

    @Override
    public Set<Permission> getPermissions() {
        return permissions;
    }
}
