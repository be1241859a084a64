/*
 * Unit tests that build a GroupManager and a Resolver over it in memory, then check permission
 * resolution, default groups, timed entries and display data, followed by settings, language
 * fallback, YAML storage, durations and colour codes. JUnit creates a fresh test instance for each
 * method, so the groups created in one test never leak into another. All resolution runs at the
 * fixed clock NOW, which keeps expiry checks exact.
 */
package org.vallano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.vallano.config.Section;
import org.vallano.config.Settings;
import org.vallano.config.Yamls;
import org.vallano.group.GroupManager;
import org.vallano.lang.Lang;
import org.vallano.model.Context;
import org.vallano.model.Group;
import org.vallano.model.PermissionEntry;
import org.vallano.model.Tristate;
import org.vallano.model.User;
import org.vallano.permission.Resolved;
import org.vallano.permission.Resolver;
import org.vallano.storage.YamlStorage;
import org.vallano.text.Colors;
import org.vallano.util.Durations;

/** The rules every feature rests on, through the core classes joined as Hierarchy joins them. */
class CoreRulesTest {

    /**
     * Fixed clock in milliseconds; timed entries are set as NOW plus an offset, while an expiry of
     * 0 marks a permanent entry.
     */
    private static final long NOW = 1_000_000L;
    /**
     * Blank world and server "global", the context used by every test that does not check scopes.
     */
    private static final Context GLOBAL = Context.of("", "global");

    private final GroupManager groups = new GroupManager();
    /**
     * The resolver reads the same GroupManager that group() fills, so groups are visible to it as
     * soon as they are created.
     */
    private final Resolver resolver = new Resolver(groups);

    /**
     * A node written with a leading "-" becomes a false entry; every hyphen is stripped, so no
     * node name used here contains one. Entries have no world or server scope and never expire.
     */
    private Group group(final String name, final int weight, final String... nodes) {
        final Group group = groups.create(name, weight);
        for (final String node : nodes) {
            group.addPermission(PermissionEntry.of(node.replace("-", ""), !node.startsWith("-"), "", "", 0L));
        }
        return group;
    }

    private Resolved resolve(final User user, final Context context) {
        return resolver.resolve(user, context, NOW);
    }

    /**
     * Trace: alice is in low (20), builder (10) and vip (5). For build.place, builder's denial
     * beats its parent base's grant. For kit.gold, vip's parents are weighed against each other,
     * so heavy (2) beats light (1). For world.edit, low's denial beats builder's grant because 20
     * outweighs 10.
     */
    @Test
    void inheritanceAndWeightsDecideBetweenGroups() {
        group("base", 0, "chat.use", "build.place");
        final Group builder = group("builder", 10, "-build.place", "world.edit");
        builder.addParent("base");
        group("light", 1, "kit.gold");
        group("heavy", 2, "-kit.gold");
        final Group vip = group("vip", 5);
        vip.addParent("heavy");
        vip.addParent("light");
        group("low", 20, "-world.edit");
        final User user = new User(UUID.randomUUID(), "alice");
        user.addGroup("low", 0L);
        user.addGroup("builder", 0L);
        user.addGroup("vip", 0L);
        final Resolved resolved = resolve(user, GLOBAL);
        assertEquals(Tristate.TRUE, resolved.check("chat.use"));
        assertEquals(Tristate.FALSE, resolved.check("build.place"), "a child overrides its parent");
        assertEquals(Tristate.FALSE, resolved.check("kit.gold"), "the heavier parent wins");
        assertEquals(Tristate.FALSE, resolved.check("world.edit"), "the heavier direct group wins");
        assertEquals(Tristate.UNDEFINED, resolved.check("fly.use"));
        // The user's own entry differs from the checked node only in case, and it still overrides
        // every group answer.
        user.addPermission(PermissionEntry.of("Build.Place", true, "", "", 0L));
        assertTrue(resolve(user, GLOBAL).has("BUILD.PLACE"), "the user's own entry wins over every group");
    }

    /**
     * A node is answered by the most specific matching entry. essentials.home.set matches
     * essentials.home.* (true), essentials.warp matches essentials.* (false), and worldedit.wand
     * falls through to * (true). An empty node matches nothing.
     */
    @Test
    void wildcardsAnswerFromTheNearestNode() {
        final Group group = group("staff", 0, "*", "-essentials.*", "essentials.home.*");
        // The user below has no groups, so the entries come only from the group marked default.
        groups.markDefault(group);
        final Resolved resolved = resolve(new User(UUID.randomUUID(), ""), GLOBAL);
        assertEquals(Tristate.TRUE, resolved.check("essentials.home.set"));
        assertEquals(Tristate.FALSE, resolved.check("essentials.warp"));
        assertEquals(Tristate.TRUE, resolved.check("worldedit.wand"));
        assertEquals(Tristate.UNDEFINED, resolve(new User(UUID.randomUUID(), ""), GLOBAL).check(""));
    }

    /**
     * An entry's world or server matches the context without regard to case; a scope that differs
     * gives no answer at all.
     */
    @Test
    void worldAndServerScopesMatchWithoutCase() {
        final Group group = group("default", 0);
        group.addPermission(PermissionEntry.of("nether.portal", true, "World_Nether", "", 0L));
        group.addPermission(PermissionEntry.of("lobby.fly", true, "", "Lobby", 0L));
        final User user = new User(UUID.randomUUID(), "");
        assertTrue(resolve(user, Context.of("world_nether", "survival")).has("nether.portal"));
        assertFalse(resolve(user, Context.of("world", "survival")).has("nether.portal"));
        assertTrue(resolve(user, Context.of("world", "LOBBY")).has("lobby.fly"));
        assertFalse(resolve(user, Context.of("world", "games")).has("lobby.fly"));
    }

    /**
     * The user's only group does not exist, so resolution falls back to the default group. While
     * no group is flagged, that default is the one named by fallbackName.
     */
    @Test
    void theDefaultGroupStandsInForPlayersWithoutALiveGroup() {
        groups.fallbackName("member");
        group("member", 0, "chat.use");
        final User user = new User(UUID.randomUUID(), "");
        user.addGroup("deleted", 0L);
        assertEquals("member", resolve(user, GLOBAL).primaryGroup(), "named by the setting while none is flagged");
        final Group guest = group("guest", 0);
        guest.defaultGroup(true);
        assertEquals("guest", groups.defaultGroup().name(), "the flagged group wins");
        // The lookup ignores case, and marking member clears guest's flag, so at most one group
        // stays flagged.
        groups.markDefault(groups.group("MEMBER"));
        assertFalse(guest.defaultGroup());
    }

    /**
     * vip ends at NOW+500 and fly.use at NOW+1000. The snapshot is stale from the first expiry,
     * inclusive, so NOW+499 is fresh and NOW+500 is stale. pruneExpired reports true only when it
     * removed something, so the second call returns false.
     */
    @Test
    void timedEntriesApplyUntilTheyExpireAndArePrunedThen() {
        group("default", 0);
        group("vip", 10, "vip.kit");
        final User user = new User(UUID.randomUUID(), "");
        user.addGroup("vip", NOW + 500L);
        user.addPermission(PermissionEntry.of("fly.use", true, "", "", NOW + 1_000L));
        final Resolved before = resolve(user, GLOBAL);
        assertTrue(before.has("vip.kit") && before.has("fly.use"));
        assertFalse(before.stale(NOW + 499L));
        assertTrue(before.stale(NOW + 500L), "the snapshot goes stale at the first expiry");
        final Resolved after = resolver.resolve(user, GLOBAL, NOW + 500L);
        assertFalse(after.has("vip.kit"));
        assertTrue(after.has("fly.use"));
        assertTrue(user.pruneExpired(NOW + 1_000L));
        assertFalse(user.pruneExpired(NOW + 1_000L));
        assertTrue(user.groups().isEmpty() && user.permissions().isEmpty());
    }

    /**
     * mod (50) outweighs base (0), so mod is primary and its weight, 50, is reported. The prefix
     * comes from admin (100), the heaviest group including inherited ones. The suffix comes from
     * base, the only group that has one. The group list runs by weight, heaviest first.
     */
    @Test
    void prefixSuffixPrimaryGroupAndLabelComeFromTheResolution() {
        final Group base = group("base", 0);
        base.suffix(" &7*");
        final Group admin = group("admin", 100);
        admin.prefix("&c[Admin] ");
        final Group mod = group("mod", 50);
        mod.displayName("Moderator");
        mod.addParent("admin");
        final User user = new User(UUID.randomUUID(), "");
        user.addGroup("mod", 0L);
        user.addGroup("base", 0L);
        final Resolved resolved = resolve(user, GLOBAL);
        assertEquals("&c[Admin] ", resolved.prefix(), "a heavier parent's prefix counts");
        assertEquals(" &7*", resolved.suffix());
        assertEquals("mod", resolved.primaryGroup(), "an inherited parent is never primary");
        assertEquals("Moderator", resolved.groupLabel());
        assertEquals(50, resolved.weight());
        assertEquals(List.of("admin", "mod", "base"), resolved.groups());
        // The user's own prefix replaces any group prefix.
        user.prefix("&a");
        assertEquals("&a", resolve(user, GLOBAL).prefix());
        // With no display name set, the label is the group name.
        assertEquals("base", groups.group("base").label());
    }

    /**
     * inherits follows parents transitively: a→b→c gives true one way only. Removing B ignores
     * case, also drops b from a's parents, and leaves a inheriting nothing.
     */
    @Test
    void groupManagerFollowsInheritanceAndUnlinksRemovedGroups() {
        group("a", 0).addParent("b");
        group("b", 0).addParent("c");
        group("c", 0);
        assertTrue(groups.inherits("a", "c"));
        assertFalse(groups.inherits("c", "a"));
        groups.remove("B");
        assertTrue(groups.group("a").parents().isEmpty());
        assertNull(groups.group("b"));
        groups.group("a").addParent("");
        assertTrue(groups.group("a").parents().isEmpty(), "a blank parent adds nothing");
    }

    /**
     * Trace of the floors and normalisation: " MariaDB " is trimmed and counts as MySQL;
     * sync-seconds -5 becomes 0; update-ticks 5 is raised to 20; a single header string becomes a
     * one-element list; "DE" is lowercased. Table names gain the "hierarchy_" prefix.
     */
    @Test
    void settingsReadEveryKeyWithTheirFloors() throws Exception {
        final Settings settings = new Settings();
        settings.load(Section.of(Map.of("storage", Map.of("type", " MariaDB ", "mysql",
                Map.of("host", "db", "port", 3307, "database", "perms", "sync-seconds", -5, "use-ssl", true)),
                "tab", Map.of("update-ticks", 5, "header", "one"), "language", "DE")));
        assertTrue(settings.mysql());
        assertEquals(0, settings.syncSeconds());
        assertEquals(20, settings.tabUpdateTicks());
        assertEquals(List.of("one"), settings.tabHeader());
        assertEquals("de", settings.language());
        assertEquals("jdbc:mysql://db:3307/perms?useSSL=true&permitMysqlScheme", settings.sql().url());
        assertEquals("hierarchy_users", settings.sql().table("users"));
        // Loading the bundled file replaces every earlier value rather than merging, so MySQL is
        // off again and the header has the bundled two lines.
        try (InputStream bundled = new FileInputStream("src/main/resources/config.yml")) {
            settings.load(Yamls.read(bundled));
        }
        assertFalse(settings.mysql());
        assertEquals(2, settings.tabHeader().size());
        assertEquals("default", settings.defaultGroup());
    }

    /**
     * German supplies only group-list and the word none; every other key falls back to English.
     * Each message gets the coloured "[Hierarchy]" prefix, and %name% placeholders are filled from
     * name and value pairs.
     */
    @Test
    void aKeyTheLanguageLeavesOutComesFromEnglish() throws Exception {
        final Section english = Yamls.read(new File("src/main/resources/lang/en.yml"));
        final Lang lang = new Lang();
        lang.load(english, Section.of(Map.of("group-list", "Gruppen: %groups%", "words", Map.of("none", "keine"))), "de");
        assertEquals("§8[§6Hierarchy§8] §7Gruppen: a, b", lang.message("group-list", "groups", "a, b"));
        assertEquals("§8[§6Hierarchy§8] §7§cThe default group cannot be deleted.", lang.message("group-protected"));
        assertEquals("keine", lang.word("none"));
        assertEquals("never", lang.word("never"));
        assertEquals("§6Hierarchy §f2.0 §7- /hierarchy (hr, perm, rank)", lang.lines("help", "version", "2.0").get(0));
        final Section german = Yamls.read(new File("src/main/resources/lang/de.yml"));
        // Every English key must also be present in de.yml, so a new English message needs a
        // German one.
        for (final String key : english.keys()) {
            assertTrue(german.raw(key) != null, "de.yml lacks " + key);
        }
    }

    /**
     * The first initialize seeds groups from the bundled groups.yml. The reopened storage is given
     * a supplier that returns null, so everything it reads must come from the files already
     * written. "VIP" is read back as "vip", so names are stored in lower case. With moderator
     * deleted, three groups remain: default, admin and vip.
     */
    @Test
    void yamlStorageWritesGroupsAndUsersThatANewStorageReadsBack(@TempDir final File folder) throws Exception {
        final YamlStorage storage = new YamlStorage(folder, () -> getClass().getResourceAsStream("/groups.yml"));
        storage.initialize();
        assertEquals(List.of("default", "moderator", "admin"), storage.loadGroups().stream().map(Group::name).toList());
        final Group vip = new Group("VIP");
        vip.prefix("&6[VIP]");
        vip.weight(10);
        vip.addParent("default");
        vip.addPermission(PermissionEntry.of("fly.use", false, "nether", "lobby", 99L));
        storage.saveGroup(vip);
        storage.deleteGroup("moderator");
        final UUID uuid = UUID.randomUUID();
        final User user = new User(uuid, "alice");
        user.suffix(" *");
        user.addGroup("vip", 5_000L);
        user.addPermission(PermissionEntry.of("home.set", true, "", "", 0L));
        storage.saveUser(user);

        final YamlStorage reopened = new YamlStorage(folder, () -> null);
        reopened.initialize();
        final Group read = reopened.loadGroups().stream().filter(group -> group.name().equals("vip")).findFirst().orElseThrow();
        assertEquals(vip.serialize(), read.serialize());
        assertEquals(3, reopened.loadGroups().size());
        // The name lookup ignores case.
        assertEquals(uuid, reopened.lookupName("ALICE"));
        assertEquals(user.serialize(), reopened.loadUser(uuid, "alice").serialize());
        assertEquals("fly.use (false) @nether #lobby", read.permissions().get(0).display());
    }

    /**
     * 1h30m and a bare 90 both give 5,400,000 ms, so a bare number counts as minutes. "7D" gives
     * 604,800,000 ms, so units ignore case. "perm" gives 0, meaning permanent. A zero amount, a
     * missing number or an unknown unit gives INVALID.
     */
    @Test
    void durationsParseAndFormat() {
        assertEquals(NOW + 5_400_000L, Durations.parse("1h30m", NOW));
        assertEquals(NOW + 5_400_000L, Durations.parse("90", NOW));
        assertEquals(NOW + 604_800_000L, Durations.parse("7D", NOW));
        assertEquals(0L, Durations.parse("perm", NOW));
        assertEquals(Durations.INVALID, Durations.parse("0m", NOW));
        assertEquals(Durations.INVALID, Durations.parse("h", NOW));
        assertEquals(Durations.INVALID, Durations.parse("1x", NOW));
        // 90,061,000 ms is 1d 1h 1m 1s and 3,725,000 ms is 1h 2m 5s, so format keeps only the two
        // largest units. An expiry of 0 shows the given word.
        assertEquals("1d 1h", Durations.format(NOW + 90_061_000L, NOW, "never"));
        assertEquals("1h 2m", Durations.format(NOW + 3_725_000L, NOW, "never"));
        assertEquals("never", Durations.format(0L, NOW, "never"));
    }

    /**
     * &#RRGGBB and <#RRGGBB> both become §x followed by six §-digit pairs in lower case, and &L
     * becomes §l. A lone & is kept. strip removes &-codes, hex included, while stripCodes removes
     * both § and & codes.
     */
    @Test
    void coloursTranslateAndStrip() {
        assertEquals("§x§a§1§b§2§c§3hi§l!", Colors.color("&#A1B2C3hi&L!"));
        assertEquals("§x§0§0§f§f§0§0ok &", Colors.color("<#00FF00>ok &"));
        assertEquals("hi!", Colors.strip("&#A1B2C3hi&l!"));
        assertEquals("red & blue", Colors.stripCodes("§cred & &9blue"));
    }
}
