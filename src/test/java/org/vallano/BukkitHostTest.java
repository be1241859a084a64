/*
 * Drives the plugin end to end on a test Bukkit server. Each test starts it and feeds command
 * lines through line. It checks the results with expect, with players' permission answers and
 * display names, or with the files in the data folder. Some tests edit config.yml before start or
 * restart. Asynchronous saves and reloads are awaited by settle, eventually or polling loops with
 * a deadline.
 */
package org.vallano;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.vallano.api.HierarchyApi;
import org.vallano.api.HierarchyProvider;
import org.vallano.model.Tristate;
import org.vallano.standin.bukkit.StandInPlayer;

/** The commands and the Bukkit features, each through the plugin as the stand-in server runs it. */
class BukkitHostTest extends BukkitTestBase {

    @Test
    void enableExtractsFilesPublishesTheApiAndDisableRestoresPlayers() throws Exception {
        start();
        // Enabling must leave the config, a language file and groups.yml in the data folder.
        assertTrue(data("config.yml").isFile() && data("lang/de.yml").isFile() && data("groups.yml").isFile());
        line("join alice", "hr group permission add default fly.use");
        assertTrue(player("alice").hasPermission("fly.use"));
        // Heaviest first, as GroupManager.names sorts, so admin outweighs moderator and moderator
        // outweighs default.
        assertEquals(List.of("admin", "moderator", "default"), HierarchyProvider.get().groups());
        final Player alice = player("alice");
        // Disabling must take the granted node back from the Player object still held here and
        // withdraw the API, whose lookup then throws.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("Hierarchy"));
        assertFalse(alice.hasPermission("fly.use"));
        assertThrows(IllegalStateException.class, HierarchyProvider::get);
    }

    @Test
    void helpAndInfo() throws Exception {
        start();
        line("hierarchy help", "perm info");
        // These are the defaults after start: server global, yaml storage and English, with three
        // groups and no one loaded, since nobody has joined.
        expect("Hierarchy 1.0.0 - /hierarchy (hr, perm, rank)");
        expect("Hierarchy 1.0.0 on StandIn");
        expect("Server: global, storage: yaml, language: en");
        expect("Groups: 3, players loaded: 0");
    }

    @Test
    void reloadReadsTheEditedConfigAndLanguage() throws Exception {
        start();
        line("join alice");
        // Only the file changes here; the running plugin keeps server global and English until hr
        // reload.
        Files.writeString(data("config.yml").toPath(), Files.readString(data("config.yml").toPath())
                .replace("language: en", "language: de").replace("server: global", "server: survival"));
        line("hr group permission add default fly.use server=survival");
        // A node scoped to survival does not apply yet, because the context server is still
        // global.
        assertFalse(player("alice").hasPermission("fly.use"));
        settle();
        line("hr reload");
        expect("neu geladen");
        // After reload the server is survival, so the same entry applies and messages come in
        // German.
        assertTrue(player("alice").hasPermission("fly.use"));
        line("hr group list");
        expect("Gruppen (3): admin, moderator, default");
    }

    @Test
    void groupsAreListedCreatedShownAndDeleted() throws Exception {
        start();
        // VIP is stored as vip because Group lowercases names, so the second create clashes.
        // bad!name and the non-numeric weight x are refused.
        line("hr group create VIP 10", "hr group create vip", "hr group create bad!name", "hr group create big x");
        expect("Created the group vip with the weight 10.");
        expect("The group vip exists already.");
        expect("bad!name is no valid group name");
        expect("x is not a number.");
        line("hr group parent add vip default", "hr group parent add admin vip", "hr group info admin");
        expect("vip now inherits from default.");
        expect("admin now inherits from vip.");
        // moderator comes before vip because parents keep the order in which they were added.
        expect("Parents: moderator, vip");
        settle();
        // Deleting vip also drops it from admin's parents, as GroupManager.remove does, and a
        // second delete finds nothing.
        line("hr group delete default", "hr group delete vip", "hr group delete vip", "hr group info admin", "hr group list");
        expect("The default group cannot be deleted.");
        expect("Deleted the group vip.");
        expect("There is no group vip.");
        expect("Parents: moderator");
        expect("Groups (3): admin, moderator, default");
        stop();
        // After stop, the saved groups.yml must hold no trace of vip.
        assertFalse(Files.readString(data("groups.yml").toPath()).contains("vip"));
    }

    @Test
    void groupPropertiesAreSetAndCleared() throws Exception {
        start();
        line("hr group set moderator prefix &9[Mod] &r", "hr group set moderator suffix -", "hr group set moderator weight ten",
                "hr group set moderator colour red", "hr group set moderator display The Mods", "hr group set moderator default true");
        // The echo shows the prefix without its &9 code. A - clears the suffix, ten is no number
        // and colour is no property.
        expect("Set prefix of moderator to [Mod] .");
        expect("Set suffix of moderator to cleared.");
        expect("ten is not a number.");
        expect("Unknown property");
        expect("Set display of moderator to The Mods.");
        // Marking moderator as default takes the flag off default, so a joining player lands in
        // moderator with its weight of 50.
        expect("Set default of moderator to true.");
        line("join alice", "hr user info alice", "hr group info default");
        expect("Primary group: moderator, weight: 50");
        expect("Weight: 0, default: false");
    }

    @Test
    void aParentThatWouldCloseACycleIsRefused() throws Exception {
        start();
        line("hr group parent add default admin", "hr group parent add admin admin", "hr group parent remove admin moderator",
                "hr group parent remove admin moderator");
        // Putting admin under default and admin under itself are both refused as cycles. Removing
        // the same parent twice reports the second time that it is gone.
        expect("That parent would make the inheritance a cycle.");
        expect("That parent would make the inheritance a cycle.");
        expect("admin no longer inherits from moderator.");
        expect("admin does not inherit from moderator.");
    }

    @Test
    void groupPermissionsTakeValueWorldServerAndDuration() throws Exception {
        start();
        line("join alice", "hr group permission add default build.* world=nether", "hr group permission add default build.tnt false",
                "hr group permission add default fly.use 1h", "hr group permission add default x.y 1q");
        // The commands add a wildcard scoped to nether, an unscoped false tnt node and a one-hour
        // fly node; the duration 1q is refused.
        expect("Set build.* on default @nether.");
        expect("1q is no duration");
        // alice starts outside nether, so the nether-scoped build.* does not reach build.stone.
        assertFalse(player("alice").hasPermission("build.stone"));
        assertTrue(player("alice").hasPermission("fly.use"));
        line("world alice nether");
        assertTrue(player("alice").hasPermission("build.stone"));
        // In nether the wildcard grants build.stone, while the unscoped false entry still denies
        // build.tnt.
        assertFalse(player("alice").hasPermission("build.tnt"));
        // Removal matches the node and scope exactly, as PermissionEntry.same does, so the second,
        // unscoped remove finds nothing.
        line("hr group permission remove default build.* world=nether", "hr group permission remove default build.*");
        expect("Removed build.* from default.");
        expect("default has no build.* there.");
        assertFalse(player("alice").hasPermission("build.stone"));
    }

    @Test
    void usersAreShownAndTheirPrefixSet() throws Exception {
        start();
        line("join alice", "hr user set alice prefix &c[Boss] ", "hr user set alice color x", "hr user info alice", "hr user info nobody");
        // The trailing space of the prefix is kept, color is no user property and no player named
        // nobody is known.
        expect("Set prefix of alice to [Boss] .");
        expect("Unknown property: prefix or suffix.");
        expect("Player alice (" + player("alice").getUniqueId() + ")");
        expect("Prefix: [Boss] , suffix: none");
        expect("There is no player nobody.");
        // The display name carries the prefix with its colour code rendered as a section sign.
        assertEquals("§c[Boss] alice", player("alice").getDisplayName());
    }

    @Test
    void membershipsAreSetAddedTimedAndRemoved() throws Exception {
        start();
        line("join alice", "hr user group add alice moderator", "hr user group add alice moderator", "hr user group add alice admin 1h30m",
                "hr user group add alice admin soon", "hr user info alice");
        // A second add of the same permanent membership changes nothing. 1h30m times the admin
        // membership, and soon is refused.
        expect("alice was added to moderator.");
        expect("alice is in moderator already.");
        expect("alice was added to admin (1h");
        expect("soon is no duration");
        expect("Groups: moderator, admin (1h");
        line("hr user group set alice moderator", "hr user group remove alice admin", "hr user group remove alice moderator");
        // set leaves moderator alone, so admin is already gone when it is removed.
        expect("alice is now only in moderator.");
        expect("alice is not in admin.");
        expect("alice was removed from moderator.");
        line("hr user group add alice nothing");
        expect("There is no group nothing.");
    }

    @Test
    void aTimedMembershipEndsAndTheTickSavesThePlayer() throws Exception {
        start();
        // This gives alice a two-second membership. Sleeping 2100 ms puts the clock 100 ms past
        // its expiry.
        line("join alice", "hr user group add alice admin 2s");
        expect("alice was added to admin");
        assertTrue(player("alice").hasPermission("hierarchy.admin"));
        Thread.sleep(2_100L);
        assertFalse(player("alice").hasPermission("hierarchy.admin"));
        // The pruning tick must also save users.yml without admin; the file is polled for up to 10
        // s.
        final long end = System.currentTimeMillis() + 10_000L;
        while (Files.readString(data("users.yml").toPath()).contains("admin") && System.currentTimeMillis() < end) {
            Thread.sleep(100L);
        }
        assertFalse(Files.readString(data("users.yml").toPath()).contains("admin"));
    }

    @Test
    void userPermissionsAndCheckAnswerInThePlayersContext() throws Exception {
        // This server's name becomes survival, so only unscoped and survival-scoped entries apply
        // to alice.
        config("server: global", "server: survival");
        start();
        line("join alice", "hr user permission add alice kit.daily server=survival", "hr user permission add alice kit.weekly false",
                "hr user permission add alice kit.hourly server=creative");
        expect("Set kit.daily on alice #survival.");
        // Nodes are stored lowercase, so KIT.WEEKLY finds kit.weekly. kit.hourly is scoped to
        // creative and so decides nothing here.
        line("hr check alice kit.daily", "hr check alice KIT.WEEKLY", "hr check alice kit.hourly");
        expect("kit.daily is true for alice.");
        expect("kit.weekly is false for alice.");
        expect("kit.hourly is undefined for alice.");
        // The unscoped remove misses the survival entry; the scoped one takes it.
        line("hr user permission remove alice kit.daily", "hr user permission remove alice kit.daily server=survival");
        expect("alice has no kit.daily there.");
        expect("Removed kit.daily from alice.");
        assertFalse(player("alice").hasPermission("kit.daily"));
    }

    @Test
    void completionCoversEveryLevel() throws Exception {
        start();
        // Each tab line asks for completions of a partial command, from the top level down to
        // group, player and storage names.
        line("join alice", "tab hr ", "tab hr group s", "tab hr group set admin p", "tab hr group parent ", "tab hr group parent add m",
                "tab hr user group add ", "tab hr user group add alice a", "tab hr migrate ", "tab hr check a");
        expect("completions: [help, info, reload, group, user, check, migrate]");
        expect("completions: [set]");
        expect("completions: [prefix]");
        expect("completions: [set, add, remove]");
        expect("completions: [moderator]");
        expect("completions: [alice]");
        expect("completions: [admin]");
        expect("completions: [yaml, mysql]");
        expect("completions: [alice]");
    }

    @Test
    void aSenderNeedsTheAdminOrTheSubcommandNode() throws Exception {
        start();
        // Without any node bob is refused. hierarchy.command.group opens only the group commands,
        // and joining admin opens user info as well.
        line("join bob", "as bob hr group list", "hr user permission add bob hierarchy.command.group", "as bob hr group list",
                "as bob hr user info bob", "hr user group add bob admin", "as bob hr user info bob");
        expect("bob> [Hierarchy] You may not use this command.");
        expect("bob> [Hierarchy] Groups (3)");
        expect("bob> [Hierarchy] You may not use this command.");
        expect("bob> Player bob");
    }

    @Test
    void withoutInjectionAnAttachmentCarriesTheNodesAndFollowsTheWorld() throws Exception {
        config("inject: true", "inject: false");
        start();
        line("join alice", "hr user permission add alice home.set world=world", "hr user permission add alice hierarchy.* false");
        assertTrue(player("alice").hasPermission("home.set"));
        // A false entry still counts as set: hierarchy.* false leaves hierarchy.admin set yet
        // denied.
        assertTrue(player("alice").isPermissionSet("hierarchy.admin"));
        assertFalse(player("alice").hasPermission("hierarchy.admin"));
        line("world alice nether");
        // Moving to nether drops home.set, which is scoped to world, from the attachment.
        assertFalse(player("alice").isPermissionSet("home.set"));
    }

    @Test
    void chatIsRenderedWithThePrefixAndColoursOnlyWithThePermission() throws Exception {
        start();
        // The two spaces before &7* give admin the suffix " &7*". bob joins admin, and both
        // players then send &chello.
        line("join alice", "join bob", "hr group set admin suffix  &7*", "hr user group add bob admin",
                "chat alice &chello", "chat bob &chello");
        // alice's line shows plain hello, since her &c is not turned into a colour.
        expect("alice> alice » hello");
        expect("bob> alice » hello");
        expect("console> alice » hello");
        final String line = server.output().stream().filter(each -> each.startsWith("console> ") && each.contains("bob §7*")).findFirst().orElseThrow();
        // bob's line keeps §c before hello, after the admin prefix and suffix.
        assertEquals("console> §c[Admin] bob §7* §8» §f§chello", line);
    }

    @Test
    void perWorldChatReachesOnlyTheSendersWorldAndPlaceholderApiIsExpanded() throws Exception {
        // This turns on per-world chat and makes the format begin with the %player_world%
        // placeholder.
        config("per-world: false", "per-world: true", "format: '%prefix%", "format: '[%player_world%] %prefix%");
        start();
        line("join alice", "join bob nether", "chat alice hi");
        expect("alice> [world] alice » hi");
        expect("console> [world] alice » hi");
        // bob stands in nether, so alice's message from world must not reach him.
        assertTrue(server.output().stream().noneMatch(each -> each.startsWith("bob> ") && each.contains("hi")));
    }

    @Test
    void theTabListShowsNamesTeamsByWeightAndAnAnimatedHeader() throws Exception {
        start();
        line("join alice", "join bob", "hr user group add bob admin", "hr group set admin tab &4%player%");
        line("list");
        // admin's team name sorts ahead of default's, so the heavier group lists first.
        expect("alice | display alice | list alice | team hy9999default | header Hierarchy - global | footer 2/20 online");
        expect("bob | display [Admin] bob | list bob | team hy9899admin");
        final String first = ((StandInPlayer) player("alice")).header();
        // After 1.2 s the header must have moved on to another frame.
        Thread.sleep(1_200L);
        assertNotEquals(first, ((StandInPlayer) player("alice")).header());
        // With the tab list off, display names go on but the header never animates onto it.
        config("tab:\n  enabled: true", "tab:\n  enabled: false");
        restart();
        line("join alice");
        Thread.sleep(1_200L);
        assertEquals("", ((StandInPlayer) player("alice")).header());
    }

    @Test
    void joinAndQuitMessagesFollowTheFormats() throws Exception {
        // Join and quit messages are switched on in config.yml before start.
        config("enabled: false\n  join:", "enabled: true\n  join:");
        start();
        // The default group's prefix is set before alice joins, so both messages carry [M].
        line("hr group set default prefix &7[M] ", "join alice", "quit alice");
        expect("console> + [M] alice");
        expect("console> - [M] alice");
    }

    @Test
    void vaultProvidersAnswerFromAndWriteToHierarchy() throws Exception {
        start();
        // The services manager hands out the providers that VaultBridge registered at the highest
        // priority.
        final Permission permission = Bukkit.getServicesManager().load(Permission.class);
        final Chat chat = Bukkit.getServicesManager().load(Chat.class);
        assertEquals("Hierarchy", permission.getName());
        line("join alice");
        assertTrue(permission.playerAddGroup(null, "alice", "moderator"));
        // The unknown group ghosts is refused. boat.use is added only for nether, so playerHas
        // answers per world.
        assertFalse(permission.playerAddGroup(null, "alice", "ghosts"));
        assertTrue(permission.playerAdd("nether", "alice", "boat.use"));
        assertTrue(permission.groupAdd(null, "default", "sit.use"));
        assertEquals("moderator", permission.getPrimaryGroup(null, "alice"));
        assertArrayEquals(new String[] {"moderator", "default"}, permission.getPlayerGroups(null, "alice"));
        assertTrue(permission.playerHas("nether", "alice", "boat.use"));
        assertFalse(permission.playerHas("world", "alice", "boat.use"));
        assertTrue(permission.groupHas(null, "moderator", "sit.use"));
        assertTrue(permission.playerInGroup(null, "alice", "moderator"));
        assertTrue(player("alice").hasPermission("sit.use"));
        // Vault sees the raw prefix with its & codes, not rendered colours.
        assertEquals("&9[Mod] ", chat.getPlayerPrefix(null, "alice"));
        chat.setGroupSuffix(null, "moderator", " &7~");
        chat.setPlayerPrefix(null, "alice", "&a");
        assertEquals("&a", chat.getPlayerPrefix(null, "alice"));
        assertEquals(" &7~", chat.getPlayerSuffix(null, "alice"));
        assertEquals(50, chat.getGroupInfoInteger(null, "moderator", "weight", -1));
        server.call(() -> null);
        // The new player prefix &a and the group suffix " &7~" both reach the display name,
        // rendered.
        assertEquals("§aalice §7~", player("alice").getDisplayName());
        assertTrue(permission.playerRemoveGroup(null, "alice", "moderator"));
        assertFalse(permission.playerInGroup(null, "alice", "moderator"));
    }

    @Test
    void playersAreLoadedOnLoginUnloadedOnQuitAndLoadedWhenEnabledLate() throws Exception {
        start();
        // A player counts as loaded while online and is unloaded on quit.
        line("join alice", "hr info");
        expect("players loaded: 1");
        line("quit alice", "hr info");
        expect("players loaded: 0");
        line("join bob");
        final JavaPlugin plugin = (JavaPlugin) server.getPluginManager().getPlugin("Hierarchy");
        server.getPluginManager().disablePlugin(plugin);
        // Re-enabling with bob already online must load him without a new join. hr info is retried
        // until it shows one player.
        server.call(() -> {
            plugin.setEnabled(true);
            return null;
        });
        eventually(() -> {
            line("hr info");
            return expect("players loaded: ").endsWith("players loaded: 1");
        });
        line("hr group set default prefix &e");
        // The prefix change reaching bob's display name shows he was picked up.
        assertEquals("§ebob", player("bob").getDisplayName());
    }

    @Test
    void theApiReadsAndWritesPlayersForOtherPlugins() throws Exception {
        start();
        line("join alice");
        final HierarchyApi api = HierarchyProvider.get();
        final UUID alice = player("alice").getUniqueId();
        // Unknown groups are refused, and unsetting warp.* twice answers false the second time.
        assertFalse(api.addGroup(alice, "ghosts", 0L));
        assertTrue(api.addGroup(alice, "moderator", 0L));
        api.setPermission(alice, "warp.*", true, 0L);
        assertTrue(api.has(alice, "warp.spawn"));
        assertTrue(player("alice").hasPermission("warp.spawn"));
        // No entry covers fly.use in world, so check answers UNDEFINED rather than FALSE.
        assertEquals(Tristate.UNDEFINED, api.check(alice, "fly.use", "world"));
        assertEquals("&9[Mod] ", api.prefix(alice));
        assertEquals("", api.suffix(alice));
        assertEquals("moderator", api.primaryGroup(alice));
        assertEquals(50, api.weight(alice));
        assertEquals(List.of("moderator", "default"), api.groupsOf(alice));
        assertTrue(api.unsetPermission(alice, "warp.*"));
        assertFalse(api.unsetPermission(alice, "warp.*"));
        assertTrue(api.removeGroup(alice, "moderator"));
        // Once moderator is removed, default is the primary group again.
        assertEquals("default", api.primaryGroup(alice));
        // builder is written into groups.yml by hand, and api.reload is awaited for up to 10 s.
        Files.writeString(data("groups.yml").toPath(), Files.readString(data("groups.yml").toPath()).replace("  admin:", "  builder: {}\n  admin:"));
        api.reload();
        final long end = System.currentTimeMillis() + 10_000L;
        while (!api.groups().contains("builder") && System.currentTimeMillis() < end) {
            Thread.sleep(50L);
        }
        assertTrue(api.groups().contains("builder"));
        // An offline player changed through the API keeps his stored name.
        line("quit alice");
        // alice has quit, so the API changes her stored record, and users.yml must still carry her
        // name.
        assertTrue(api.addGroup(alice, "admin", 0L));
        eventually(() -> Files.readString(data("users.yml").toPath()).contains("admin"));
        assertTrue(Files.readString(data("users.yml").toPath()).contains("name: alice"));
    }

    @Test
    void yamlStorageKeepsGroupsAndUsersOverARestart() throws Exception {
        start();
        // Everything is created through commands, and then the plugin restarts from the YAML
        // files.
        line("join alice", "hr group create vip 10", "hr group permission add vip fly.use", "hr user group add alice vip", "quit alice");
        restart();
        line("join alice", "hr group info vip");
        // The group keeps its one permission, and alice still holds it through vip.
        expect("Permissions (1): fly.use");
        assertTrue(player("alice").hasPermission("fly.use"));
        // A group key written by hand in another case is deleted for good.
        Files.writeString(data("groups.yml").toPath(), Files.readString(data("groups.yml").toPath()) + "  Builder: {}\n");
        line("hr reload");
        expect("Reloaded in");
        line("hr group delete builder");
        expect("Deleted the group builder.");
        settle();
        restart();
        line("hr group list");
        // The four groups are the three defaults and vip; builder stays deleted after the restart.
        expect("Groups (4)");
    }
}
