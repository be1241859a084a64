/*
 * Integration tests that start a proxy process in a temporary folder and drive it by typing
 * console lines, some of which act as players (join, as, has, switch, quit, list). Each test waits
 * for the answers with expect, in the same order as the lines that produce them. Each test holds
 * the process in try-with-resources, so it is closed even when an expect or assertion fails.
 */
package org.vallano;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The proxy features, with the stand-in proxy run as the README starts it and driven through its console. */
class BungeeProxyIT {

    @TempDir
    File folder;

    @Test
    void commandsRunFromTheConsoleAndFromPermittedPlayers() throws Exception {
        try (ProxyProcess proxy = new ProxyProcess(folder)) {
            proxy.line("hierarchy info", "join bob lobby", "as bob perm info");
            proxy.expect("console> Hierarchy 1.0.0 on BungeeCord 1.21-stand-in");
            proxy.expect("bob> [Hierarchy] You may not use this command.");
            // Waits for one loaded player before bob is granted the node, so the grant and the
            // repeated command come after his login.
            proxy.loaded(1);
            proxy.line("hr user permission add bob hierarchy.command.info", "as bob rank info");
            proxy.expect("bob> Hierarchy 1.0.0 on BungeeCord");
        }
    }

    /**
     * Shows how the answers are chosen: bob's staff group grants alert only with server=lobby, so
     * alert is true in lobby and false after the switch to games. Staff has no entry for list, so
     * the first list answer is the proxy's own (true). Once staff denies list with no server
     * scope, the answer becomes false.
     */
    @Test
    void permissionChecksAnswerInTheServersContextAndKeepTheProxysOwnOtherwise() throws Exception {
        try (ProxyProcess proxy = new ProxyProcess(folder)) {
            proxy.line("hierarchy group create staff 50", "hierarchy group permission add staff bungeecord.command.alert server=lobby",
                    "join bob lobby");
            proxy.loaded(1);
            proxy.line("hierarchy user group add bob staff");
            proxy.expect("bob was added to staff.");
            proxy.line("has bob bungeecord.command.alert", "has bob bungeecord.command.list", "switch bob games",
                    "has bob bungeecord.command.alert", "hr group permission add staff bungeecord.command.list false",
                    "has bob bungeecord.command.list");
            proxy.expect("bob has bungeecord.command.alert: true");
            proxy.expect("bob has bungeecord.command.list: true");
            proxy.expect("bob has bungeecord.command.alert: false");
            proxy.expect("bob has bungeecord.command.list: false");
        }
    }

    @Test
    void loginLoadsAndDisconnectUnloads() throws Exception {
        try (ProxyProcess proxy = new ProxyProcess(folder)) {
            proxy.line("join bob lobby");
            proxy.loaded(1);
            proxy.line("quit bob");
            proxy.loaded(0);
        }
    }

    @Test
    void theTabHeaderAndFooterAreRenderedPerPlayerAndAnimated() throws Exception {
        // The extra strings turn the header frames into "A …" and "B …" followed by the prefix and
        // player placeholders, so the regex below can tell the frames apart and see both
        // placeholders filled.
        try (ProxyProcess proxy = new ProxyProcess(folder, "'&6&lHierarchy &7- &f%server%'", "'A %prefix%%player%'",
                "'&e&lHierarchy &7- &f%server%'", "'B %prefix%%player%'")) {
            proxy.line("hr group set default prefix &7[M] ", "join bob lobby", "list");
            final String first = proxy.expect("bob | server lobby | header ");
            // Waits past a second so the header animation has moved to its other frame, which
            // assertNotEquals relies on.
            Thread.sleep(1_100L);
            proxy.line("list");
            final String second = proxy.expect("bob | server lobby | header ");
            assertNotEquals(first, second);
            for (final String line : new String[] {first, second}) {
                // The "[M] " comes from the prefix given to the default group, which bob falls
                // into on joining lobby.
                if (!line.matches("console> bob \\| server lobby \\| header [AB] \\[M] bob \\| footer .*")) {
                    throw new AssertionError(line);
                }
            }
        }
    }
}
