/*
 * A plain stand-in for a BungeeCord proxy (the host program, which no registry serves; its API is served):
 * BungeeCord's own PluginManager loads the plugin jars, and this proxy gives it a scheduler, a console,
 * players and their servers, driven by lines read from standard input. It answers what the plugin and the
 * PluginManager ask of it; the other abstract members of ProxyServer, and the members of a player, console,
 * server or config facade that has no answer for them, throw UnsupportedOperationException.
 */
package org.vallano.standin.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public final class StandInProxy extends ProxyServer {

    /** What BungeeCord's default group grants every player, the proxy's own answer. */
    private static final Set<String> OWN_PERMISSIONS = Set.of("bungeecord.command.server", "bungeecord.command.list");

    /** The state of one connected player; the ProxiedPlayer itself is a facade over it. */
    private final class Connection {
        private final String name;
        private final UUID uuid;
        private volatile String server;
        private volatile String header = "";
        private volatile String footer = "";
        private final ProxiedPlayer player;

        Connection(final String name, final String server) {
            this.name = name;
            this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            this.server = server;
            // A player answers only the members named here, and any other throws. Its ping is
            // always 0, and a tab header is only stored for the list line, whereas a real
            // BungeeCord connection sends the header to the client.
            this.player = facade(ProxiedPlayer.class, Map.ofEntries(
                    Map.entry("getName", args -> name),
                    Map.entry("getUniqueId", args -> uuid),
                    Map.entry("getDisplayName", args -> name),
                    Map.entry("getServer", args -> facade(Server.class, Map.of("getInfo", more -> info(this.server)))),
                    Map.entry("getPing", args -> 0),
                    Map.entry("setTabHeader", args -> {
                        header = legacy(args[0]);
                        footer = legacy(args[1]);
                        return null;
                    }),
                    Map.entry("sendMessage", args -> print(name, legacy(args[args.length - 1]))),
                    Map.entry("hasPermission", args -> getPluginManager().callEvent(new PermissionCheckEvent(connections.get(uuid).player,
                            (String) args[0], OWN_PERMISSIONS.contains(((String) args[0]).toLowerCase(Locale.ROOT)))).hasPermission())));
        }
    }

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Proxy");
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final PluginManager pluginManager;
    private final CommandSender console = facade(CommandSender.class, Map.of(
            "getName", args -> "CONSOLE",
            "hasPermission", args -> true,
            "sendMessage", args -> print("console", legacy(args[args.length - 1]))));
    private final ProxyConfig config = facade(ProxyConfig.class, Map.of(
            "getPlayerLimit", args -> 100,
            "isLogCommands", args -> false));

    private StandInProxy(final File folder, final PrintStream out) {
        this.folder = folder;
        this.out = out;
        final Logger root = Logger.getLogger("");
        for (final Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                print("log", record.getLevel() + ": " + new java.util.logging.SimpleFormatter().formatMessage(record) + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
    }

    /** Usage: StandInProxy folder; the plugin jars are read from folder/plugins. */
    public static void main(final String[] args) throws Exception {
        final StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "run/bungee"),
                new PrintStream(System.out, true, StandardCharsets.UTF_8));
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        proxy.print("log", "Done: the proxy is running");
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            try {
                proxy.handle(line);
            } catch (final RuntimeException exception) {
                proxy.print("log", "the line failed: " + exception);
            }
        }
        proxy.stop();
    }

    /**
     * One console line: join NAME SERVER, quit NAME, switch NAME SERVER, as NAME COMMAND, has NAME NODE,
     * tab LINE, list, or a proxy command.
     */
    private void handle(final String line) {
        final String[] words = line.trim().split(" ", 3);
        final String action = words[0];
        final Connection connection = words.length > 1 ? connections.get(offline(words[1])) : null;
        if (List.of("quit", "switch", "as", "has").contains(action) && connection == null) {
            print("console", "no player " + (words.length > 1 ? words[1] : "") + " is online");
            return;
        }
        switch (action) {
            case "" -> { }
            case "join" -> {
                final Connection joined = new Connection(words[1], words.length > 2 ? words[2] : "lobby");
                connections.put(joined.uuid, joined);
                pluginManager.callEvent(new PostLoginEvent(joined.player, info(joined.server), (result, error) -> { }));
                pluginManager.callEvent(new ServerSwitchEvent(joined.player, null));
            }
            case "quit" -> {
                pluginManager.callEvent(new PlayerDisconnectEvent(connection.player));
                connections.remove(connection.uuid);
            }
            case "switch" -> {
                final ServerInfo from = info(connection.server);
                connection.server = words.length > 2 ? words[2] : "lobby";
                pluginManager.callEvent(new ServerSwitchEvent(connection.player, from));
            }
            case "as" -> dispatch(connection.player, words.length > 2 ? words[2] : "");
            case "has" -> print("console", connection.name + " has " + words[2] + ": " + connection.player.hasPermission(words[2]));
            case "tab" -> {
                final List<String> suggestions = new ArrayList<>();
                pluginManager.dispatchCommand(console, line.substring(line.indexOf("tab ") + 4), suggestions);
                print("console", "completions: " + suggestions);
            }
            case "list" -> connections.values().forEach(each -> print("console", each.name + " | server " + each.server
                    + " | header " + each.header + " | footer " + each.footer));
            default -> dispatch(console, line.stripLeading());
        }
    }

    private void dispatch(final CommandSender sender, final String line) {
        if (!pluginManager.dispatchCommand(sender, line)) {
            sender.sendMessage("Command not found");
        }
    }

    private synchronized Object print(final String receiver, final String message) {
        out.println(receiver + "> " + message);
        return null;
    }

    private static String legacy(final Object text) {
        if (text instanceof BaseComponent[] components) {
            return BaseComponent.toLegacyText(components);
        }
        return text instanceof BaseComponent component ? component.toLegacyText() : String.valueOf(text);
    }

    private static UUID offline(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private ServerInfo info(final String name) {
        return facade(ServerInfo.class, Map.of("getName", args -> name));
    }

    /** An interface answered by the functions given per method name; any other member is unsupported. */
    @SuppressWarnings("unchecked")
    static <T> T facade(final Class<T> type, final Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            final Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args == null ? new Object[0] : args);
            }
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + answers.getOrDefault("getName", none -> "").apply(new Object[0]);
                default:
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            }
        });
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "1.21-stand-in";
    }

    @Override
    public String getTranslation(final String key, final Object... args) {
        return key + (args.length == 0 ? "" : " " + List.of(args));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return connections.values().stream().map(connection -> connection.player).toList();
    }

    @Override
    public ProxiedPlayer getPlayer(final String name) {
        final Connection connection = connections.get(offline(name));
        return connection == null ? null : connection.player;
    }

    @Override
    public ProxiedPlayer getPlayer(final UUID uuid) {
        final Connection connection = connections.get(uuid);
        return connection == null ? null : connection.player;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return connections.size();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return List.of();
    }

    @Override
    public void stop() {
        // Queued tasks (saves among them) finish before the plugins are disabled; repeating ones end.
        scheduler.shutdown();
        for (final Plugin plugin : pluginManager.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (final RuntimeException exception) {
                print("log", "could not disable " + plugin.getDescription().getName() + ": " + exception);
            }
        }
        print("log", "the proxy stopped");
        System.exit(0);
    }

    @Override
    public void stop(final String reason) {
        stop();
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo getServerInfo(final String name) {
        return info(name);
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(final ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(final ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(final String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        return "1.21";
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final java.net.InetSocketAddress address, final String motd, final boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(final String name, final java.net.SocketAddress address, final String motd, final boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(final String message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(final BaseComponent... message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(final BaseComponent message) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(final String partialName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
