/*
 * A plain stand-in for a Bukkit server (the host program, which no registry serves): it loads plugins,
 * runs a main thread at 20 ticks a second with async tasks beside it, calls events, keeps players, worlds,
 * the main scoreboard and the services, and reads host lines and console commands from standard input.
 */
package org.vallano.standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public final class StandInServer implements Server, BukkitScheduler, ServicesManager, ScoreboardManager {

    private static final long TICK_MILLIS = 50L;

    /** Stand-ins for the Vault and PlaceholderAPI plugins, so the hooks find them present. */
    static final class HostPlugin extends JavaPlugin {
    }

    private record Service(Object provider, ServicePriority priority) {
    }

    private final File folder;
    private final PrintStream out;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final Logger logger = Logger.getLogger("Server");
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> {
        mainThread = new Thread(task, "Server thread");
        return mainThread;
    });
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final Map<Plugin, List<Future<?>>> tasks = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<UUID> played = ConcurrentHashMap.newKeySet();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<Class<?>, Service> services = new ConcurrentHashMap<>();
    private final StandInScoreboard scoreboard = new StandInScoreboard();
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final Console console = new Console();

    private final class Console extends StandInSender implements ConsoleCommandSender {
        Console() {
            super(StandInServer.this, "console", true);
        }
    }

    private StandInServer(final File folder, final PrintStream out) {
        this.folder = folder;
        this.out = out;
        final Logger root = Logger.getLogger("");
        for (final Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        root.addHandler(new Handler() {
            @Override
            public void publish(final LogRecord record) {
                print("log", "[" + record.getLoggerName() + "] " + record.getLevel() + ": " + new java.util.logging.SimpleFormatter().formatMessage(record)
                        + (record.getThrown() == null ? "" : " (" + record.getThrown() + ")"));
                if (record.getThrown() != null && record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    /** Starts a server in the folder with the host plugins and the plugins (jars or class folders) given. */
    public static StandInServer start(final File folder, final PrintStream out, final List<File> sources) throws Exception {
        final StandInServer server = new StandInServer(folder, out);
        Bukkit.setServer(server);
        server.call(() -> {
            final List<JavaPlugin> loaded = new ArrayList<>();
            for (final String name : List.of("Vault", "PlaceholderAPI")) {
                final JavaPlugin host = new HostPlugin();
                server.pluginManager.add(host, new PluginDescriptionFile(name, "stand-in", HostPlugin.class.getName()), StandInServer.class.getClassLoader());
                loaded.add(host);
            }
            for (final File source : sources) {
                try {
                    loaded.add(server.pluginManager.load(source));
                } catch (final Exception exception) {
                    server.logger.log(Level.SEVERE, "could not load " + source, exception);
                }
            }
            loaded.forEach(server.pluginManager::enable);
            return null;
        });
        server.print("log", "Done: the server is running");
        return server;
    }

    /** Usage: StandInServer folder [plugin.jar…]; without jars, those in folder/plugins are loaded. */
    public static void main(final String[] args) throws Exception {
        final File folder = new File(args.length > 0 ? args[0] : "run/bukkit");
        final List<File> sources = new ArrayList<>();
        for (int index = 1; index < args.length; index++) {
            sources.add(new File(args[index]));
        }
        final File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (sources.isEmpty() && jars != null) {
            sources.addAll(List.of(jars));
        }
        final StandInServer server = start(folder, new PrintStream(System.out, true, StandardCharsets.UTF_8), sources);
        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    /**
     * One console line: a host line standing for what players and other plugins do, or a command.
     * join NAME [WORLD], quit NAME, world NAME WORLD, chat NAME MESSAGE, as NAME COMMAND, has NAME NODE,
     * tab LINE, list.
     */
    public void handle(final String line) {
        final String[] words = line.stripLeading().split(" ", 3);
        if (words[0].isBlank()) {
            return;
        }
        final String action = words[0];
        final boolean named = words.length > 1 && List.of("join", "quit", "world", "chat", "as", "has").contains(action);
        final StandInPlayer player = named ? (StandInPlayer) getPlayerExact(words[1]) : null;
        if (named && !action.equals("join") && player == null) {
            print("console", "no player " + words[1] + " is online");
            return;
        }
        try {
            final String host = named || action.equals("list") || action.equals("tab") ? action : "";
            switch (host) {
                case "join" -> join(words[1], words.length > 2 ? words[2] : "world");
                case "quit" -> call(() -> {
                    final PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
                    pluginManager.callEvent(event);
                    players.remove(player.getUniqueId());
                    broadcast(event.getQuitMessage());
                    return null;
                });
                case "world" -> call(() -> {
                    player.world(world(words.length > 2 ? words[2] : "world"));
                    pluginManager.callEvent(new PlayerChangedWorldEvent(player));
                    return null;
                });
                case "chat" -> {
                    final AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player,
                            words.length > 2 ? words[2] : "", new HashSet<>(players.values()));
                    async.submit(() -> pluginManager.callEvent(event)).get();
                    if (!event.isCancelled()) {
                        // The event's format is ignored and the line is always built as "<display
                        // name> message". Bukkit formats it with getFormat(), so a plugin that
                        // changes the format has no effect in this stub.
                        final String text = "<" + player.getDisplayName() + "> " + event.getMessage();
                        event.getRecipients().forEach(receiver -> receiver.sendMessage(text));
                        console.sendMessage(text);
                    }
                }
                case "as" -> call(() -> dispatch(player, words.length > 2 ? words[2] : ""));
                case "has" -> print("console", player.getName() + " has " + words[2] + ": "
                        + call(() -> player.hasPermission(words[2])));
                case "tab" -> print("console", "completions: " + call(() -> complete(console, line.substring(line.indexOf("tab ") + 4))));
                case "list" -> call(() -> {
                    players.values().stream().sorted(Comparator.comparing(Player::getName)).forEach(each -> {
                        final var team = scoreboard.teamOf(each.getName());
                        print("console", each.getName() + " | display " + each.getDisplayName() + " | list "
                                + each.getPlayerListName() + " | team " + (team == null ? "-" : team.getName())
                                + " | header " + each.header() + " | footer " + each.footer());
                    });
                    return null;
                });
                default -> call(() -> dispatch(console, line.stripLeading()));
            }
        } catch (final Exception exception) {
            logger.log(Level.SEVERE, "the line failed: " + line, exception);
        }
    }

    private void join(final String name, final String worldName) throws Exception {
        final UUID uuid = offline(name);
        final AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, uuid);
        async.submit(() -> pluginManager.callEvent(login)).get();
        // The pre-login result is never read, so a plugin that disallows the login still sees the
        // player join, where a real server would refuse the connection.
        call(() -> {
            final StandInPlayer player = new StandInPlayer(this, uuid, name, world(worldName));
            players.put(uuid, player);
            played.add(uuid);
            final PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + name + " joined the game");
            pluginManager.callEvent(event);
            broadcast(event.getJoinMessage());
            return null;
        });
    }

    /** The offline-mode UUID of a name. */
    private static UUID offline(final String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs a command line as the sender; the first word is the command or one of its aliases. */
    public boolean dispatch(final CommandSender sender, final String line) {
        final String[] words = line.split(" ", -1);
        // Only bare names and aliases from plugin.yml resolve here. Bukkit also accepts the form
        // prefixed with the plugin name and has its own built-in commands.
        final PluginCommand command = pluginManager.command(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions of the last word of a command line, as a player typing it would see them. */
    public List<String> complete(final CommandSender sender, final String line) {
        final String[] words = line.split(" ", -1);
        final PluginCommand command = pluginManager.command(words[0]);
        return command == null ? List.of() : command.tabComplete(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** Disables the plugins, last loaded first, once the running async tasks are done, and stops. */
    public void stop() throws Exception {
        timers.shutdownNow();
        async.shutdown();
        async.awaitTermination(10, TimeUnit.SECONDS);
        call(() -> {
            final List<JavaPlugin> loaded = pluginManager.plugins();
            for (int index = loaded.size() - 1; index >= 0; index--) {
                pluginManager.disablePlugin(loaded.get(index));
            }
            return null;
        });
        main.shutdownNow();
        main.awaitTermination(10, TimeUnit.SECONDS);
        print("log", "the server stopped");
    }

    /** Runs work on the main thread and waits for it. */
    public <T> T call(final Callable<T> work) throws Exception {
        return isPrimaryThread() ? work.call() : main.submit(work).get();
    }

    void print(final String receiver, final String message) {
        final String line = receiver + "> " + message;
        output.add(line);
        out.println(line);
    }

    private void broadcast(final String message) {
        if (message != null) {
            players.values().forEach(player -> player.sendMessage(message));
            console.sendMessage(message);
        }
    }

    /** Every line printed so far, each as "receiver> message". */
    public List<String> output() {
        return output;
    }

    File folder() {
        return folder;
    }

    Logger logger() {
        return logger;
    }

    World world(final String name) {
        return worlds.computeIfAbsent(name, key -> new World() {
            @Override
            public String getName() {
                return key;
            }

            @Override
            public List<Player> getPlayers() {
                return new ArrayList<>(players.values().stream().filter(player -> player.getWorld() == this).toList());
            }
        });
    }

    void cancelTasks(final Plugin plugin) {
        final List<Future<?>> owned = tasks.remove(plugin);
        if (owned != null) {
            owned.forEach(future -> future.cancel(false));
        }
    }

    private BukkitTask track(final Plugin plugin, final Future<?> future) {
        tasks.computeIfAbsent(plugin, key -> new CopyOnWriteArrayList<>()).add(future);
        return () -> future.cancel(false);
    }

    private Runnable guarded(final Plugin plugin, final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (final Throwable error) {
                plugin.getLogger().log(Level.SEVERE, "a task of " + plugin.getName() + " failed", error);
            }
        };
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return track(plugin, main.submit(guarded(plugin, task)));
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        try {
            return track(plugin, async.submit(guarded(plugin, task)));
        } catch (final RejectedExecutionException stopping) {
            guarded(plugin, task).run();
            return () -> { };
        }
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        // A period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException here,
        // for this and the asynchronous timer. Bukkit instead runs such a task every tick for zero
        // and only once for a negative period.
        return track(plugin, main.scheduleAtFixedRate(guarded(plugin, task), delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(final Plugin plugin, final Runnable task, final long delay, final long period) {
        return track(plugin, timers.scheduleAtFixedRate(() -> runTaskAsynchronously(plugin, task),
                delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    @Override
    public <T> void register(final Class<T> service, final T provider, final Plugin plugin, final ServicePriority priority) {
        // Only one provider per service is kept; the new one replaces the old when its priority is
        // at least as high. Bukkit keeps every registered provider and uses the plugin argument,
        // which this stub ignores, to drop them on disable.
        services.merge(service, new Service(provider, priority),
                (old, fresh) -> fresh.priority().compareTo(old.priority()) >= 0 ? fresh : old);
    }

    @Override
    public <T> T load(final Class<T> service) {
        final Service registered = services.get(service);
        return registered == null ? null : service.cast(registered.provider());
    }

    @Override
    public Scoreboard getMainScoreboard() {
        return scoreboard;
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getBukkitVersion() {
        return "1.21-stand-in";
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public Player getPlayer(final UUID uuid) {
        return players.get(uuid);
    }

    @Override
    public Player getPlayerExact(final String name) {
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(final String name) {
        final Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // Always the offline-mode UUID, whereas a real server in online mode gives the account's
        // own.
        final UUID uuid = offline(name);
        // Read once when the object is made, so it does not change after a later join. Bukkit's
        // offline player checks its saved data on each call.
        final boolean before = played.contains(uuid);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return uuid;
            }

            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public boolean hasPlayedBefore() {
                return before;
            }
        };
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int getMaxPlayers() {
        // Fixed in this stub, whereas a real server takes it from its configuration.
        return 20;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return this;
    }

    @Override
    public ServicesManager getServicesManager() {
        return this;
    }
}
