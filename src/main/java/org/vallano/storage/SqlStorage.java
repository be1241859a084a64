/*
 * Persists groups, users, group memberships and permission nodes in six SQL tables whose names
 * come from SqlOptions.table, through a SqlPool that initialize creates and close discards. Each
 * public method does all its work inside one pool.execute callback on a single connection, so
 * initialize must run first, because the pool is null until then. Saves upsert the main row,
 * delete every child row for that key, batch-insert the current children and then bump the
 * revision row in the meta table. Loads fill a LinkedHashMap from the main table, then attach
 * child rows by key lookup and drop rows whose owner is absent.
 */
package org.vallano.storage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.vallano.model.Group;
import org.vallano.model.Membership;
import org.vallano.model.PermissionEntry;
import org.vallano.model.User;

/**
 * The MySQL backed storage. Tables are created on start and every write bumps a
 * revision row.
 */
public final class SqlStorage implements Storage {

    /**
     * Kept for the pool settings that initialize reads; the table names are resolved from it once,
     * in the constructor.
     */
    private final SqlOptions options;
    /**
     * Table names are pasted between backticks into every statement rather than bound as
     * parameters, because identifiers cannot be statement parameters.
     */
    private final String groups;
    private final String groupNodes;
    private final String users;
    private final String userGroups;
    private final String userNodes;
    private final String meta;
    /**
     * Null before initialize and after close; every load, save and lookup dereferences it, so
     * those calls need an initialized storage.
     */
    private SqlPool pool;

    public SqlStorage(final SqlOptions options) {
        this.options = options;
        this.groups = options.table("groups");
        this.groupNodes = options.table("group_permissions");
        this.users = options.table("users");
        this.userGroups = options.table("user_groups");
        this.userNodes = options.table("user_permissions");
        this.meta = options.table("meta");
    }

    @Override
    public String id() {
        return "mysql";
    }

    @Override
    public void initialize() throws SQLException {
        // The pool is built from the URL, connection properties and size in the options; the table
        // creation below is the first work it runs.
        this.pool = new SqlPool(options.url(), options.properties(), options.poolSize());
        this.pool.execute(conn -> {
            try (Statement statement = conn.createStatement()) {
                // Groups keyed by name; parents is the only nullable column and holds the
                // comma-joined parent list written by saveGroup.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + groups + "` ("
                        + "`name` VARCHAR(64) NOT NULL,"
                        + "`display_name` VARCHAR(64) NOT NULL DEFAULT '',"
                        + "`prefix` VARCHAR(255) NOT NULL DEFAULT '',"
                        + "`suffix` VARCHAR(255) NOT NULL DEFAULT '',"
                        + "`weight` INT NOT NULL DEFAULT 0,"
                        + "`chat_format` VARCHAR(255) NOT NULL DEFAULT '',"
                        + "`tab_format` VARCHAR(255) NOT NULL DEFAULT '',"
                        + "`is_default` TINYINT(1) NOT NULL DEFAULT 0,"
                        + "`parents` TEXT,"
                        + "PRIMARY KEY (`name`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

                // world and server are NOT NULL with '' defaults so they can sit in the primary
                // key, which allows one row per group, permission, world and server combination.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + groupNodes + "` ("
                        + "`group_name` VARCHAR(64) NOT NULL,"
                        + "`permission` VARCHAR(160) NOT NULL,"
                        + "`value` TINYINT(1) NOT NULL DEFAULT 1,"
                        + "`world` VARCHAR(64) NOT NULL DEFAULT '',"
                        + "`server` VARCHAR(64) NOT NULL DEFAULT '',"
                        + "`expires` BIGINT NOT NULL DEFAULT 0,"
                        + "PRIMARY KEY (`group_name`, `permission`, `world`, `server`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

                // The plain index on name serves lookupName; it is not unique, so several UUIDs
                // may carry the same name.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + users + "` ("
                        + "`uuid` CHAR(36) NOT NULL,"
                        + "`name` VARCHAR(16) NOT NULL DEFAULT '',"
                        + "`prefix` VARCHAR(255) NOT NULL DEFAULT '',"
                        + "`suffix` VARCHAR(255) NOT NULL DEFAULT '',"
                        + "PRIMARY KEY (`uuid`),"
                        + "KEY `idx_name` (`name`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

                // One membership row per UUID and group pair, each with its own expires value.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + userGroups + "` ("
                        + "`uuid` CHAR(36) NOT NULL,"
                        + "`group_name` VARCHAR(64) NOT NULL,"
                        + "`expires` BIGINT NOT NULL DEFAULT 0,"
                        + "PRIMARY KEY (`uuid`, `group_name`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

                // Same layout as the group node table, keyed by the user's UUID text instead of
                // the group name.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + userNodes + "` ("
                        + "`uuid` CHAR(36) NOT NULL,"
                        + "`permission` VARCHAR(160) NOT NULL,"
                        + "`value` TINYINT(1) NOT NULL DEFAULT 1,"
                        + "`world` VARCHAR(64) NOT NULL DEFAULT '',"
                        + "`server` VARCHAR(64) NOT NULL DEFAULT '',"
                        + "`expires` BIGINT NOT NULL DEFAULT 0,"
                        + "PRIMARY KEY (`uuid`, `permission`, `world`, `server`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");

                // A small key/value table; the only key written in this class is revision.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS `" + meta + "` ("
                        + "`k` VARCHAR(32) NOT NULL,"
                        + "`v` BIGINT NOT NULL DEFAULT 0,"
                        + "PRIMARY KEY (`k`)"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
                // Seeds revision at 1 when the row is missing; `v` = `v` leaves an existing
                // counter unchanged, so a restart does not reset it.
                statement.executeUpdate("INSERT INTO `" + meta + "` (`k`, `v`) VALUES ('revision', 1) ON DUPLICATE KEY UPDATE `v` = `v`");
            }
            // The callback's value is unused here; only the side effects matter.
            return null;
        });
    }

    @Override
    public List<Group> loadGroups() throws SQLException {
        return this.pool.execute(conn -> {
            Map<String, Group> result = new LinkedHashMap<>();
            try (Statement statement = conn.createStatement();
                 ResultSet set = statement.executeQuery("SELECT * FROM `" + groups + "` ORDER BY `weight` DESC")) {
                while (set.next()) {
                    Group group = new Group(set.getString("name"));
                    group.displayName(set.getString("display_name"));
                    group.prefix(set.getString("prefix"));
                    group.suffix(set.getString("suffix"));
                    group.weight(set.getInt("weight"));
                    group.chatFormat(set.getString("chat_format"));
                    group.tabFormat(set.getString("tab_format"));
                    group.defaultGroup(set.getBoolean("is_default"));
                    // A NULL column means no parents; otherwise the text is split on commas, so
                    // "admin,mod" adds admin and then mod.
                    String parents = set.getString("parents");
                    if (parents != null) {
                        for (String parent : parents.split(",")) {
                            group.addParent(parent);
                        }
                    }
                    result.put(group.name(), group);
                }
            }
            try (Statement statement = conn.createStatement();
                 ResultSet set = statement.executeQuery("SELECT * FROM `" + groupNodes + "`")) {
                while (set.next()) {
                    // Node rows are matched by their lowercased group_name; a row whose group is
                    // not in the map is skipped.
                    Group group = result.get(set.getString("group_name").toLowerCase(Locale.ROOT));
                    if (group != null) {
                        group.permissions().add(readNode(set));
                    }
                }
            }
            // A fresh list of the map's values, which keeps the weight order set by the first
            // query.
            return new ArrayList<>(result.values());
        });
    }

    @Override
    public void saveGroup(final Group group) throws SQLException {
        this.pool.execute(conn -> {
            // Inserts the group, or updates every column except name when a row with that name
            // already exists.
            try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `" + groups + "` "
                    + "(`name`, `display_name`, `prefix`, `suffix`, `weight`, `chat_format`, `tab_format`, `is_default`, `parents`) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) "
                    + "ON DUPLICATE KEY UPDATE `display_name` = VALUES(`display_name`), `prefix` = VALUES(`prefix`), "
                    + "`suffix` = VALUES(`suffix`), `weight` = VALUES(`weight`), `chat_format` = VALUES(`chat_format`), "
                    + "`tab_format` = VALUES(`tab_format`), `is_default` = VALUES(`is_default`), `parents` = VALUES(`parents`)")) {
                statement.setString(1, group.name());
                statement.setString(2, group.displayName());
                statement.setString(3, group.prefix());
                statement.setString(4, group.suffix());
                statement.setInt(5, group.weight());
                statement.setString(6, group.chatFormat());
                statement.setString(7, group.tabFormat());
                statement.setBoolean(8, group.defaultGroup());
                // Parents are joined with commas, e.g. [admin, mod] becomes "admin,mod", the
                // separator loadGroups splits on.
                statement.setString(9, String.join(",", group.parents()));
                statement.executeUpdate();
            }
            // Deleting every node row before reinserting makes the table mirror
            // group.permissions() exactly, so removed nodes disappear too.
            try (PreparedStatement statement = conn.prepareStatement("DELETE FROM `" + groupNodes + "` WHERE `group_name` = ?")) {
                statement.setString(1, group.name());
                statement.executeUpdate();
            }
            // No statement is prepared when there are no nodes; the delete above has already
            // cleared the old ones.
            if (!group.permissions().isEmpty()) {
                try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `" + groupNodes + "` "
                        + "(`group_name`, `permission`, `value`, `world`, `server`, `expires`) VALUES (?, ?, ?, ?, ?, ?)")) {
                    for (PermissionEntry entry : group.permissions()) {
                        statement.setString(1, group.name());
                        // writeNode fills parameters 2 to 6 with permission, value, world, server
                        // and expires.
                        writeNode(statement, 2, entry);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
            }
            // The revision is bumped once per save, after all the rows have been written.
            bump(conn);
            return null;
        });
    }

    @Override
    public void deleteGroup(final String name) throws SQLException {
        // The name is lowercased before matching rows in the three tables.
        String target = name.toLowerCase(Locale.ROOT);
        this.pool.execute(conn -> {
            // Removes the group's nodes and every user's membership of it, then the group row
            // itself, then bumps the revision.
            delete(conn, "DELETE FROM `" + groupNodes + "` WHERE `group_name` = ?", target);
            delete(conn, "DELETE FROM `" + userGroups + "` WHERE `group_name` = ?", target);
            delete(conn, "DELETE FROM `" + groups + "` WHERE `name` = ?", target);
            bump(conn);
            return null;
        });
    }

    @Override
    public User loadUser(final UUID uuid, final String name) throws SQLException {
        return this.pool.execute(conn -> {
            // Starts from the given UUID and name, so an unknown UUID yields a user with no groups
            // or nodes instead of null.
            User user = new User(uuid, name);
            try (PreparedStatement statement = conn.prepareStatement("SELECT * FROM `" + users + "` WHERE `uuid` = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet set = statement.executeQuery()) {
                    if (set.next()) {
                        // A caller-supplied non-empty name wins; a null or empty one falls back to
                        // the stored name.
                        user.name(name == null || name.isEmpty() ? set.getString("name") : name);
                        user.prefix(set.getString("prefix"));
                        user.suffix(set.getString("suffix"));
                    }
                }
            }
            try (PreparedStatement statement = conn.prepareStatement("SELECT * FROM `" + userGroups + "` WHERE `uuid` = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet set = statement.executeQuery()) {
                    while (set.next()) {
                        // Each membership keeps the expires value stored with it.
                        user.addGroup(set.getString("group_name"), set.getLong("expires"));
                    }
                }
            }
            try (PreparedStatement statement = conn.prepareStatement("SELECT * FROM `" + userNodes + "` WHERE `uuid` = ?")) {
                statement.setString(1, uuid.toString());
                try (ResultSet set = statement.executeQuery()) {
                    while (set.next()) {
                        user.permissions().add(readNode(set));
                    }
                }
            }
            return user;
        });
    }

    @Override
    public List<User> loadUsers() throws SQLException {
        return this.pool.execute(conn -> {
            // Keyed by the raw UUID text, so membership and node rows can be matched by their uuid
            // column without parsing.
            Map<String, User> result = new LinkedHashMap<>();
            try (Statement statement = conn.createStatement();
                 ResultSet set = statement.executeQuery("SELECT * FROM `" + users + "`")) {
                while (set.next()) {
                    String raw = set.getString("uuid");
                    // A row with a malformed or null UUID is skipped, and because of that its
                    // memberships and nodes find no owner below and are dropped too.
                    UUID uuid = parse(raw);
                    if (uuid == null) {
                        continue;
                    }
                    User user = new User(uuid, set.getString("name"));
                    user.prefix(set.getString("prefix"));
                    user.suffix(set.getString("suffix"));
                    result.put(raw, user);
                }
            }
            try (Statement statement = conn.createStatement();
                 ResultSet set = statement.executeQuery("SELECT * FROM `" + userGroups + "`")) {
                while (set.next()) {
                    User user = result.get(set.getString("uuid"));
                    if (user != null) {
                        user.addGroup(set.getString("group_name"), set.getLong("expires"));
                    }
                }
            }
            try (Statement statement = conn.createStatement();
                 ResultSet set = statement.executeQuery("SELECT * FROM `" + userNodes + "`")) {
                while (set.next()) {
                    User user = result.get(set.getString("uuid"));
                    if (user != null) {
                        user.permissions().add(readNode(set));
                    }
                }
            }
            return new ArrayList<>(result.values());
        });
    }

    @Override
    public void saveUser(final User user) throws SQLException {
        this.pool.execute(conn -> {
            // Upserts the user row; the UUID is the key, and name, prefix and suffix are
            // overwritten.
            try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `" + users + "` "
                    + "(`uuid`, `name`, `prefix`, `suffix`) VALUES (?, ?, ?, ?) ON DUPLICATE KEY UPDATE `name` = VALUES(`name`), "
                    + "`prefix` = VALUES(`prefix`), `suffix` = VALUES(`suffix`)")) {
                statement.setString(1, user.uuid().toString());
                statement.setString(2, user.name());
                statement.setString(3, user.prefix());
                statement.setString(4, user.suffix());
                statement.executeUpdate();
            }
            // Memberships are replaced wholesale: all rows for this UUID are deleted, then the
            // current set is batch-inserted.
            delete(conn, "DELETE FROM `" + userGroups + "` WHERE `uuid` = ?", user.uuid().toString());
            if (!user.groups().isEmpty()) {
                try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `" + userGroups + "` (`uuid`, `group_name`, `expires`) VALUES (?, ?, ?)")) {
                    for (Membership membership : user.groups()) {
                        statement.setString(1, user.uuid().toString());
                        statement.setString(2, membership.group());
                        statement.setLong(3, membership.expires());
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
            }
            // Permission nodes are replaced the same way, with writeNode filling parameters 2 to
            // 6.
            delete(conn, "DELETE FROM `" + userNodes + "` WHERE `uuid` = ?", user.uuid().toString());
            if (!user.permissions().isEmpty()) {
                try (PreparedStatement statement = conn.prepareStatement("INSERT INTO `" + userNodes + "` "
                        + "(`uuid`, `permission`, `value`, `world`, `server`, `expires`) VALUES (?, ?, ?, ?, ?, ?)")) {
                    for (PermissionEntry entry : user.permissions()) {
                        statement.setString(1, user.uuid().toString());
                        writeNode(statement, 2, entry);
                        statement.addBatch();
                    }
                    statement.executeBatch();
                }
            }
            // A single revision bump after the user row, memberships and nodes are all written.
            bump(conn);
            return null;
        });
    }

    @Override
    public UUID lookupName(final String name) throws SQLException {
        return this.pool.execute(conn -> {
            // LIMIT 1 because names are not unique; when several UUIDs share a name, whichever row
            // the database returns first is used.
            try (PreparedStatement statement = conn.prepareStatement("SELECT `uuid` FROM `" + users + "` WHERE `name` = ? LIMIT 1")) {
                statement.setString(1, name);
                try (ResultSet set = statement.executeQuery()) {
                    // Null both when no row matches and when the stored UUID text cannot be
                    // parsed.
                    return set.next() ? parse(set.getString("uuid")) : null;
                }
            }
        });
    }

    @Override
    public long revision() throws SQLException {
        return this.pool.execute(conn -> {
            try (Statement statement = conn.createStatement();
                 ResultSet set = statement.executeQuery("SELECT `v` FROM `" + meta + "` WHERE `k` = 'revision'")) {
                // 0 when the revision row is missing; initialize normally seeds it at 1.
                return set.next() ? set.getLong("v") : 0L;
            }
        });
    }

    @Override
    public void close() {
        // The null check makes a second close, or a close without initialize, do nothing.
        if (this.pool != null) {
            this.pool.close();
            this.pool = null;
        }
    }

    private void bump(final Connection conn) throws SQLException {
        try (Statement statement = conn.createStatement()) {
            // Adds 1 to the counter, or creates it at 1 if the row is missing, e.g. 7 becomes 8.
            statement.executeUpdate("INSERT INTO `" + meta + "` (`k`, `v`) VALUES ('revision', 1) ON DUPLICATE KEY UPDATE `v` = `v` + 1");
        }
    }

    /**
     * Runs a statement with a single string parameter; used for the key-based deletes.
     */
    private void delete(final Connection conn, final String sql, final String key) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.setString(1, key);
            statement.executeUpdate();
        }
    }

    private PermissionEntry readNode(final ResultSet row) throws SQLException {
        // Reads the node columns by name, so it works on rows from both the group and the user
        // node tables.
        return PermissionEntry.of(row.getString("permission"), row.getBoolean("value"), row.getString("world"), row.getString("server"), row.getLong("expires"));
    }

    /**
     * Sets five consecutive parameters starting at offset; with offset 2 these are positions 2 to
     * 6, after the owner key in position 1.
     */
    private void writeNode(final PreparedStatement statement, final int offset, final PermissionEntry entry) throws SQLException {
        statement.setString(offset, entry.permission());
        statement.setBoolean(offset + 1, entry.value());
        statement.setString(offset + 2, entry.world());
        statement.setString(offset + 3, entry.server());
        statement.setLong(offset + 4, entry.expires());
    }

    /**
     * Returns null for null or malformed text so callers can skip the row instead of failing the
     * whole load.
     */
    private UUID parse(final String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException | NullPointerException exception) {
            return null;
        }
    }

}
