package org.vallano.platform;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.UUID;

/**
 * Everything the domain core needs from the server it is running on.
 **/
public interface Platform {

    /** @return A short label naming the platform. **/
    String kind();

    /** @return The plugin version string. **/
    String version();

    /** @return The plugin data folder. **/
    File dataFolder();

    /** @return A bundled resource stream. **/
    InputStream resource(final String path);

    /**
     * Log output for the domain core at three levels; only error takes a throwable along with the
     * message.
     */
    void info(final String message);
    void warn(final String message);
    void error(final String message, final Throwable throwable);

    /** Runs a task asynchronously. **/
    void async(final Runnable task);

    /** Runs a task on the server's main thread. **/
    void sync(final Runnable task);

    /** Schedules a recurring task every given number of seconds. **/
    void repeat(final Runnable task, final long seconds);

    /** @return The players currently connected to this server or proxy. **/
    Collection<? extends PlatformPlayer> onlinePlayers();

    /**
     * Looks up a player by unique id; the overload below does the same by name.
     */
    PlatformPlayer player(final UUID uuid);
    PlatformPlayer player(final String name);

    /** @return The offline-mode UUID for a name. **/
    UUID offlineUuid(final String name);

    /** Pushes freshly resolved permissions to a connected player. **/
    void refresh(final UUID player);
}
