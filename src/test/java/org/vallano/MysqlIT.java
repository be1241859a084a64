package org.vallano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The MySQL storage against the MariaDB that test.sh starts: tables, restart, fallback, sync and migration. */
class MysqlIT extends BukkitTestBase {

    /** A table prefix of this test's own, so every test starts on empty tables. */
    private final String prefix = "t" + UUID.randomUUID().toString().substring(0, 8) + "_";

    /** The replacements that point config.yml at the test database, with the storage type given. */
    private String[] mysql(final String type) {
        // Search and replacement pairs for the bundled config.yml. Only the type varies, so a yaml
        // setup still holds the database settings migrate needs.
        return new String[] {"type: yaml", "type: " + type, "database: minecraft", "database: hierarchy_test",
                "username: root", "username: hierarchy", "password: ''", "password: hierarchy",
                "table-prefix: hierarchy_", "table-prefix: " + prefix, "sync-seconds: 15", "sync-seconds: 5"};
    }

    /** A connection of its own to the test database. */
    private Connection connection() throws Exception {
        return DriverManager.getConnection("jdbc:mysql://localhost:3306/hierarchy_test", "hierarchy", "hierarchy");
    }

    /**
     * Counts the rows of this test's table, named without the prefix.
     */
    private int rows(final String table) throws Exception {
        try (Connection connection = connection();
             ResultSet set = connection.createStatement().executeQuery("SELECT COUNT(*) FROM `" + prefix + table + "`")) {
            set.next();
            return set.getInt(1);
        }
    }

    /** Renames one of this test's tables, so that reading it fails until it is renamed back. */
    private void rename(final String from, final String to) throws Exception {
        try (Connection connection = connection()) {
            connection.createStatement().executeUpdate("RENAME TABLE `" + prefix + from + "` TO `" + prefix + to + "`");
        }
    }

    @Test
    void theMysqlStorageCreatesItsTablesSeedsTheGroupsAndKeepsChangesOverARestart() throws Exception {
        config(mysql("mysql"));
        start();
        expect("using the MySQL storage");
        // The fresh prefix means these three are only the seeded groups.
        assertEquals(3, rows("groups"));
        line("hr group create vip 10", "join alice", "hr user group add alice vip");
        // Two saves of one player can interleave on the database, so the second waits for the first.
        eventually(() -> rows("user_groups") == 1);
        // The suffix begins with a space, which the check after the restart expects to survive
        // storage.
        line("hr user set alice suffix  *");
        expect("Set suffix of alice to  *.");
        restart();
        line("hr info", "join alice", "hr user info alice");
        expect("storage: mysql");
        expect("Primary group: vip, weight: 10");
        expect("Prefix: none, suffix:  *");
        // Three seeded plus vip: the restart must not seed the groups again.
        assertEquals(4, rows("groups"));
        // A load that fails leaves the player unloaded, so a change made meanwhile cannot wipe his stored group.
        line("quit alice");
        rename("user_permissions", "moved");
        line("join alice", "hr user permission add alice kit.daily");
        settle();
        rename("moved", "user_permissions");
        // Still one row: alice's vip membership outlived the change made while she was unloaded.
        assertEquals(1, rows("user_groups"));
    }

    @Test
    void anUnreachableDatabaseFallsBackToYaml() throws Exception {
        // Only type and port change; the test expects no database on port 1.
        config("type: yaml", "type: mysql", "port: 3306", "port: 1");
        start();
        expect("the MySQL storage is unavailable, falling back to yaml");
        line("hr info");
        expect("storage: yaml");
    }

    @Test
    void aChangeOnOneServerReachesTheOtherThroughTheRevision() throws Exception {
        config(mysql("mysql"));
        start();
        // The proxy gets the same replacements, so both share one database and this test's table
        // prefix.
        try (ProxyProcess proxy = new ProxyProcess(new File(folder, "proxy"), mysql("mysql"))) {
            proxy.line("hr group create builders 20", "hr group permission add builders worldedit.*");
            proxy.expect("Set worldedit.* on builders.");
            expect("reloaded groups and players after a change on another server");
            line("join alice", "hr user group add alice builders");
            expect("alice was added to builders.");
            // The sync can land between the proxy's two saves, so the node may come with a later one.
            eventually(() -> player("alice").hasPermission("worldedit.wand"));
            // A node set to false must also revoke it here.
            proxy.line("hr group permission add builders worldedit.wand false");
            eventually(() -> !player("alice").hasPermission("worldedit.wand"));
        }
    }

    @Test
    void migrateCopiesEveryGroupAndPlayerBetweenTheStorages() throws Exception {
        config(mysql("yaml"));
        start();
        line("hr group create vip 10", "join alice", "hr user group add alice vip", "hr migrate yaml");
        expect("That storage is the one in use.");
        settle();
        line("hr migrate mysql");
        // Four groups are the three seeded and vip; alice is the one player.
        expect("Copying 4 groups and 1 players to mysql...");
        expect("Copied everything to mysql.");
        assertEquals(4, rows("groups"));
        assertEquals(1, rows("user_groups"));
        line("hr group delete vip");
        settle();
        line("hr migrate mysql", "hr migrate ftp");
        expect("/hierarchy (hr, perm, rank)");
        expect("Copied everything to mysql.");
        // The second copy left vip in mysql though yaml deleted it, so the list counts four and
        // the delete finds vip.
        config(mysql("mysql"));
        restart();
        line("hr group list", "hr group delete vip", "join bob", "hr user group add bob moderator");
        expect("Groups (4)");
        expect("Deleted the group vip.");
        expect("bob was added to moderator.");
        settle();
        line("hr migrate yaml");
        expect("Copied everything to yaml.");
        assertTrue(Files.readString(data("users.yml").toPath()).contains("moderator"));
        assertTrue(!Files.readString(data("groups.yml").toPath()).contains("vip:"));
        // Back to yaml by reload alone, without a restart.
        config(mysql("yaml"));
        line("hr reload");
        expect("Reloaded in");
        line("hr info");
        expect("storage: yaml");
    }
}
