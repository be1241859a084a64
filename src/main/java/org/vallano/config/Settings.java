/*
 * Holds operational settings. Defaults live in the field initialisers, and load(Section)
 * overwrites every field from its configuration key. Some text values are trimmed and lowercased,
 * and some numbers are clamped to a minimum. Getters return the stored values directly. Until load
 * runs, every getter returns its default. BungeeTab reads the tab fields, and the proxy plugin's
 * server-name supplier reads serverName.
 */
package org.vallano.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.vallano.storage.SqlOptions;

/** Operational settings read from the configuration. */
public final class Settings {

    private String language = "en";
    /**
     * Matches both the load default and the proxy's fallback name when no core exists yet.
     */
    private String serverName = "global";

    // storage
    private String storageType = "yaml";
    /**
     * Arguments in order: host, port, database, username, password, table prefix, SSL flag, pool
     * size and JDBC URL. They mirror the defaults load passes, so an unloaded instance and one
     * loaded from an empty section agree.
     */
    private SqlOptions sql = new SqlOptions("localhost", 3306, "minecraft", "root", "", "hierarchy_", false, 6, "");
    private int syncSeconds = 15;

    // permissions
    private boolean injectPermissions = true;
    private String defaultGroup = "default";

    // chat
    private boolean chatEnabled = true;
    private String chatFormat = "%prefix%%player%%suffix% &8» &f%message%";
    private boolean chatPerWorld;
    private String chatColorPermission = "hierarchy.chat.color";
    private boolean chatPlaceholderApi = true;
    private boolean chatLogToConsole = true;

    // tab
    private boolean tabEnabled = true;
    private String tabNameFormat = "%prefix%%player%";
    private boolean tabSortByWeight = true;
    /**
     * Game ticks; load raises anything below 20 to 20.
     */
    private int tabUpdateTicks = 40;
    /**
     * Game ticks between animation frames; BungeeTab turns these into at least 1000 ms.
     */
    private int tabAnimationTicks = 20;
    /**
     * BungeeTab schedules nothing when both this and tabFooter are empty.
     */
    private List<String> tabHeader = new ArrayList<>();
    private List<String> tabFooter = new ArrayList<>();

    // display name
    private boolean displayNameEnabled = true;
    private String displayNameFormat = "%prefix%%player%%suffix%";

    // join / quit
    private boolean joinQuitEnabled;
    private String joinFormat = "";
    private String quitFormat = "";

    private boolean vault = true;

    public void load(final Section root) {
        // Trimmed and lowercased with the ROOT locale, so " EN " becomes "en" whatever the JVM's
        // default locale.
        language = root.string("language", "en").trim().toLowerCase(Locale.ROOT);
        serverName = root.string("server", "global").trim().toLowerCase(Locale.ROOT);

        storageType = root.string("storage.type", "yaml").trim().toLowerCase(Locale.ROOT);
        sql = new SqlOptions(
                root.string("storage.mysql.host", "localhost"),
                root.integer("storage.mysql.port", 3306),
                root.string("storage.mysql.database", "minecraft"),
                root.string("storage.mysql.username", "root"),
                root.string("storage.mysql.password", ""),
                root.string("storage.mysql.table-prefix", "hierarchy_"),
                root.bool("storage.mysql.use-ssl", false),
                root.integer("storage.mysql.pool-size", 6),
                root.string("storage.mysql.jdbc-url", ""));
        // Negative values are clamped to 0, for example -5 becomes 0.
        syncSeconds = Math.max(0, root.integer("storage.mysql.sync-seconds", 15));

        injectPermissions = root.bool("permissions.inject", true);
        defaultGroup = root.string("permissions.default-group", "default").trim().toLowerCase(Locale.ROOT);

        chatEnabled = root.bool("chat.enabled", true);
        // Uses the current field as the fallback, so a reload without this key keeps the previous
        // format instead of resetting it. tabNameFormat and displayNameFormat work the same way.
        chatFormat = root.string("chat.format", chatFormat);
        chatPerWorld = root.bool("chat.per-world", false);
        chatColorPermission = root.string("chat.color-permission", "hierarchy.chat.color");
        chatPlaceholderApi = root.bool("chat.placeholderapi", true);
        chatLogToConsole = root.bool("chat.log-to-console", true);

        tabEnabled = root.bool("tab.enabled", true);
        tabNameFormat = root.string("tab.name-format", tabNameFormat);
        tabSortByWeight = root.bool("tab.sort-by-weight", true);
        // Floor of 20: 10 becomes 20, and 40 stays 40.
        tabUpdateTicks = Math.max(20, root.integer("tab.update-ticks", 40));
        // Floor of 0, so negative values become 0; BungeeTab still enforces its own 1000 ms
        // minimum.
        tabAnimationTicks = Math.max(0, root.integer("tab.animation-ticks", 20));
        tabHeader = root.strings("tab.header");
        tabFooter = root.strings("tab.footer");

        displayNameEnabled = root.bool("display-name.enabled", true);
        displayNameFormat = root.string("display-name.format", displayNameFormat);

        joinQuitEnabled = root.bool("join-quit.enabled", false);
        joinFormat = root.string("join-quit.join", "");
        quitFormat = root.string("join-quit.quit", "");

        vault = root.bool("vault", true);
    }

    public String language() {
        return language;
    }

    public String serverName() {
        return serverName;
    }

    public String storageType() {
        return storageType;
    }

    public boolean mysql() {
        // Three spellings count as SQL storage. The type is already lowercased by load, so
        // "MariaDB" becomes "mariadb" and returns true, while "yaml" returns false.
        return storageType.equals("mysql") || storageType.equals("sql") || storageType.equals("mariadb");
    }

    public SqlOptions sql() {
        return sql;
    }

    public int syncSeconds() {
        return syncSeconds;
    }

    public boolean injectPermissions() {
        return injectPermissions;
    }

    public String defaultGroup() {
        return defaultGroup;
    }

    public boolean chatEnabled() {
        return chatEnabled;
    }

    public String chatFormat() {
        return chatFormat;
    }

    public boolean chatPerWorld() {
        return chatPerWorld;
    }

    public String chatColorPermission() {
        return chatColorPermission;
    }

    public boolean chatPlaceholderApi() {
        return chatPlaceholderApi;
    }

    public boolean chatLogToConsole() {
        return chatLogToConsole;
    }

    public boolean tabEnabled() {
        return tabEnabled;
    }

    public String tabNameFormat() {
        return tabNameFormat;
    }

    public boolean tabSortByWeight() {
        return tabSortByWeight;
    }

    public int tabUpdateTicks() {
        return tabUpdateTicks;
    }

    public int tabAnimationTicks() {
        return tabAnimationTicks;
    }

    public List<String> tabHeader() {
        // Returns the stored list itself, not a copy, so changes made by a caller are seen by
        // later readers.
        return tabHeader;
    }

    public List<String> tabFooter() {
        return tabFooter;
    }

    public boolean displayNameEnabled() {
        return displayNameEnabled;
    }

    public String displayNameFormat() {
        return displayNameFormat;
    }

    public boolean joinQuitEnabled() {
        return joinQuitEnabled;
    }

    public String joinFormat() {
        return joinFormat;
    }

    public String quitFormat() {
        return quitFormat;
    }

    public boolean vault() {
        return vault;
    }
}
