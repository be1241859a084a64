/*
 * Turns the arguments of the plugin's admin command into reads and changes on the groups and users
 * held by the shared core, and also supplies tab-completion suggestions. execute dispatches on the
 * first argument, and each known subcommand first passes allowed. Group changes are made in memory
 * on the Group object, saved through the core, and then broadcast with refreshAll. User changes go
 * through withUser, which may run its action at once or on an async task, and end in commit, which
 * saves, invalidates and refreshes. Reload and migration run on async tasks, and every reply is a
 * Lang message filled from alternating placeholder/value pairs.
 */
package org.vallano.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.vallano.Hierarchy;
import org.vallano.lang.Lang;
import org.vallano.model.Context;
import org.vallano.model.Group;
import org.vallano.model.Membership;
import org.vallano.model.PermissionEntry;
import org.vallano.model.Tristate;
import org.vallano.model.User;
import org.vallano.permission.Resolved;
import org.vallano.platform.PlatformPlayer;
import org.vallano.platform.Sender;
import org.vallano.storage.SqlStorage;
import org.vallano.storage.Storage;
import org.vallano.storage.YamlStorage;
import org.vallano.util.Durations;

/**
 * Holds no state besides the core reference, so every group, user, setting and storage access goes
 * through the core.
 */
public final class Commands {

    /**
     * Names are lowercased before this check, so "Admin" becomes "admin" and passes. "a b" or a
     * 33-character name fails.
     */
    private static final Pattern GROUP_NAME = Pattern.compile("[a-z0-9_-]{1,32}");

    /**
     * These lists only feed tab completion. The dispatch switches accept aliases such as "perm"
     * and "display-name" that the lists do not offer.
     */
    private static final List<String> ROOT = Arrays.asList(
            "help", "info", "reload", "group", "user", "check", "migrate");
    private static final List<String> GROUP_ACTIONS = Arrays.asList(
            "list", "info", "create", "delete", "set", "parent", "permission");
    private static final List<String> USER_ACTIONS = Arrays.asList(
            "info", "group", "permission", "set");
    /**
     * Short forms only. groupSet also accepts "display-name", "chat-format" and "tab-format".
     */
    private static final List<String> PROPERTIES = Arrays.asList(
            "prefix", "suffix", "display", "weight", "chat", "tab", "default");
    /**
     * Offered both for "user group <action>" and for "group parent <action>".
     */
    private static final List<String> MEMBER_ACTIONS = Arrays.asList("set", "add", "remove");
    private static final List<String> NODE_ACTIONS = Arrays.asList("add", "remove");
    /**
     * migrate accepts only these targets and compares them with core.storageName() to refuse
     * copying into the backend already in use.
     */
    private static final List<String> TARGETS = Arrays.asList("yaml", "mysql");

    private final Hierarchy core;

    public Commands(final Hierarchy core) {
        this.core = core;
    }

    /**
     * args excludes the command label. Matching lowercases with Locale.ROOT so a locale-specific
     * case mapping cannot change the keyword. An empty array shows help, which still needs the
     * help permission. An unknown first word gets its own message without any permission check.
     */
    public void execute(final Sender sender, final String[] args) {
        if (args.length == 0) {
            help(sender);
            return;
        }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help":
                help(sender);
                break;
            case "info":
                info(sender);
                break;
            case "reload":
                reload(sender);
                break;
            case "group":
                group(sender, args);
                break;
            case "user":
                user(sender, args);
                break;
            case "check":
                check(sender, args);
                break;
            case "migrate":
                migrate(sender, args);
                break;
            default:
                sender.message(lang().message("unknown-subcommand"));
        }
    }

    private Lang lang() {
        return this.core.lang();
    }

    /**
     * hierarchy.admin passes every check. On denial this method sends the no-permission message
     * itself, so callers only need to return.
     */
    private boolean allowed(final Sender sender, final String node) {
        if (sender.hasPermission("hierarchy.admin") || sender.hasPermission(node)) {
            return true;
        }
        sender.message(lang().message("no-permission"));
        return false;
    }

    private void help(final Sender sender) {
        if (!allowed(sender, "hierarchy.command.help")) {
            return;
        }
        // lines takes a key followed by placeholder/value pairs, here filling the version into the
        // help text.
        for (final String line : lang().lines("help", "version", this.core.version())) {
            sender.message(line);
        }
    }

    private void info(final Sender sender) {
        if (!allowed(sender, "hierarchy.command.info")) {
            return;
        }
        for (final String line : lang().lines("info",
                "version", this.core.version(),
                "platform", this.core.platform().kind(),
                "server", this.core.settings().serverName(),
                "storage", this.core.storageName(),
                "groups", String.valueOf(this.core.groups().size()),
                "users", String.valueOf(this.core.users().size()),
                "language", lang().code())) {
            sender.message(line);
        }
    }

    private void reload(final Sender sender) {
        if (!allowed(sender, "hierarchy.command.reload")) {
            return;
        }
        // The reload runs off the calling thread. The elapsed milliseconds are measured inside the
        // task, so scheduling delay is not counted. A failure is logged and reported.
        // String.valueOf turns a null exception message into "null" instead of throwing.
        this.core.platform().async(() -> {
            final long started = System.currentTimeMillis();
            try {
                this.core.reload();
                sender.message(lang().message("reloaded",
                        "millis", String.valueOf(System.currentTimeMillis() - started)));
            } catch (final Exception exception) {
                this.core.platform().error("the reload failed", exception);
                sender.message(lang().message("storage-failed", "error", String.valueOf(exception.getMessage())));
            }
        });
    }

    // ----- groups

    private void group(final Sender sender, final String[] args) {
        if (!allowed(sender, "hierarchy.command.group")) {
            return;
        }
        // Only "group" was typed, so there is no action to dispatch.
        if (args.length < 2) {
            help(sender);
            return;
        }
        // Any unrecognised action falls back to the help text rather than an error message.
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "list":
                groupList(sender);
                break;
            case "info":
                groupInfo(sender, args);
                break;
            case "create":
                groupCreate(sender, args);
                break;
            case "delete":
                groupDelete(sender, args);
                break;
            case "set":
                groupSet(sender, args);
                break;
            case "parent":
                groupParent(sender, args);
                break;
            case "permission":
            case "perm":
                groupPermission(sender, args);
                break;
            default:
                help(sender);
        }
    }

    private void groupList(final Sender sender) {
        // An empty list shows the localized word "none" instead of an empty join.
        final List<String> names = this.core.groups().names();
        sender.message(lang().message("group-list",
                "count", String.valueOf(names.size()),
                "groups", names.isEmpty() ? lang().word("none") : String.join(", ", names)));
    }

    private void groupInfo(final Sender sender, final String[] args) {
        if (args.length < 3) {
            help(sender);
            return;
        }
        final Group group = this.core.groups().group(args[2]);
        if (group == null) {
            sender.message(lang().message("group-unknown", "group", args[2]));
            return;
        }
        for (final String line : lang().lines("group-info",
                "group", group.name(),
                "display", empty(group.displayName()),
                "weight", String.valueOf(group.weight()),
                "default", String.valueOf(group.defaultGroup()),
                "prefix", empty(group.prefix()),
                "suffix", empty(group.suffix()),
                "parents", group.parents().isEmpty() ? lang().word("none") : String.join(", ", group.parents()),
                "chat", empty(group.chatFormat()),
                "tab", empty(group.tabFormat()),
                "count", String.valueOf(group.permissions().size()),
                "permissions", nodes(group.permissions()))) {
            sender.message(line);
        }
    }

    private void groupCreate(final Sender sender, final String[] args) {
        if (args.length < 3) {
            help(sender);
            return;
        }
        // The stored name is the lowercased form, while the error message echoes the argument
        // exactly as typed.
        final String name = args[2].toLowerCase(Locale.ROOT);
        if (!GROUP_NAME.matcher(name).matches()) {
            sender.message(lang().message("invalid-name", "value", args[2]));
            return;
        }
        if (this.core.groups().exists(name)) {
            sender.message(lang().message("group-exists", "group", name));
            return;
        }
        // Weight defaults to 0 when omitted. An unparsable weight aborts before anything is
        // created, because integer has already messaged the sender.
        int weight = 0;
        if (args.length > 3) {
            final Integer parsed = integer(sender, args[3]);
            if (parsed == null) {
                return;
            }
            weight = parsed;
        }
        // The new group is created in memory, persisted, and then every online player is
        // refreshed, in that order.
        final Group group = this.core.groups().create(name, weight);
        this.core.saveGroup(group);
        this.core.refreshAll();
        sender.message(lang().message("group-created", "group", name, "weight", String.valueOf(weight)));
    }

    private void groupDelete(final Sender sender, final String[] args) {
        if (args.length < 3) {
            help(sender);
            return;
        }
        final Group group = this.core.groups().group(args[2]);
        if (group == null) {
            sender.message(lang().message("group-unknown", "group", args[2]));
            return;
        }
        // The default group cannot be deleted. Its flag must be moved first with "group set
        // <other> default true".
        if (group.defaultGroup()) {
            sender.message(lang().message("group-protected"));
            return;
        }
        // Groups inheriting from the deleted group are saved again once it is gone.
        final List<Group> affected = new ArrayList<>();
        // Children are collected before the group is removed, because remove() also drops the
        // group from their parents. Each child is then saved again.
        for (final Group other : this.core.groups().all()) {
            if (other.parents().contains(group.name())) {
                affected.add(other);
            }
        }
        // Order matters: remove from memory, delete from storage, re-save the collected children,
        // then refresh.
        this.core.groups().remove(group.name());
        this.core.deleteGroup(group.name());
        for (final Group other : affected) {
            this.core.saveGroup(other);
        }
        this.core.refreshAll();
        sender.message(lang().message("group-deleted", "group", group.name()));
    }

    private void groupSet(final Sender sender, final String[] args) {
        if (args.length < 5) {
            help(sender);
            return;
        }
        final Group group = this.core.groups().group(args[2]);
        if (group == null) {
            sender.message(lang().message("group-unknown", "group", args[2]));
            return;
        }
        final String property = args[3].toLowerCase(Locale.ROOT);
        // Everything from the fifth argument on is joined with spaces, so "group set vip prefix &6
        // VIP" stores "&6 VIP". A value of "-" or "none" clears the property to an empty string.
        final String value = join(args, 4);
        final String cleared = value.equals("-") || value.equalsIgnoreCase("none") ? "" : value;
        switch (property) {
            case "prefix":
                group.prefix(cleared);
                break;
            case "suffix":
                group.suffix(cleared);
                break;
            case "display":
            case "display-name":
                group.displayName(cleared);
                break;
            case "weight":
                // Weight parses the raw value, not the cleared one, so "none" is rejected as an
                // invalid number instead of clearing.
                final Integer weight = integer(sender, value);
                if (weight == null) {
                    return;
                }
                group.weight(weight);
                break;
            case "chat":
            case "chat-format":
                group.chatFormat(cleared);
                break;
            case "tab":
            case "tab-format":
                group.tabFormat(cleared);
                break;
            case "default":
                // Only "true" (any case) calls markDefault, and every group is saved because
                // markDefault may change other groups. Any other value simply unsets the flag on
                // this group.
                if (value.equalsIgnoreCase("true")) {
                    this.core.groups().markDefault(group);
                    for (final Group other : this.core.groups().all()) {
                        this.core.saveGroup(other);
                    }
                } else {
                    group.defaultGroup(false);
                }
                break;
            // An unknown property returns before saving, so nothing is persisted or refreshed.
            default:
                sender.message(lang().message("group-unknown-property"));
                return;
        }
        // Shared tail for every property branch above. The reply shows the localized
        // "value-cleared" word when the value became empty.
        this.core.saveGroup(group);
        this.core.refreshAll();
        sender.message(lang().message("group-updated",
                "group", group.name(), "property", property,
                "value", cleared.isEmpty() ? lang().word("value-cleared") : cleared));
    }

    /**
     * Expects "group parent <action> <group> <parent>". args[2] is the action, and any word other
     * than "add" takes the remove path.
     */
    private void groupParent(final Sender sender, final String[] args) {
        if (args.length < 5) {
            help(sender);
            return;
        }
        final Group group = this.core.groups().group(args[3]);
        if (group == null) {
            sender.message(lang().message("group-unknown", "group", args[3]));
            return;
        }
        final Group parent = this.core.groups().group(args[4]);
        if (parent == null) {
            sender.message(lang().message("group-unknown", "group", args[4]));
            return;
        }
        final boolean add = args[2].equalsIgnoreCase("add");
        if (add) {
            // Rejects self-parenting and any parent that already inherits from this group. For
            // example, adding parent B to A when B inherits A would form the loop A→B→A.
            if (parent.name().equals(group.name())
                    || this.core.groups().inherits(parent.name(), group.name())) {
                sender.message(lang().message("group-parent-cycle"));
                return;
            }
            group.addParent(parent.name());
            sender.message(lang().message("group-parent-added", "group", group.name(), "parent", parent.name()));
        } else if (group.removeParent(parent.name())) {
            sender.message(lang().message("group-parent-removed", "group", group.name(), "parent", parent.name()));
        } else {
            sender.message(lang().message("group-parent-missing", "group", group.name(), "parent", parent.name()));
            return;
        }
        this.core.saveGroup(group);
        this.core.refreshAll();
    }

    /**
     * Expects "group permission <action> <group> <node> [flags...]". Flags are parsed before any
     * change, so a bad duration aborts with nothing modified.
     */
    private void groupPermission(final Sender sender, final String[] args) {
        if (args.length < 5) {
            help(sender);
            return;
        }
        final Group group = this.core.groups().group(args[3]);
        if (group == null) {
            sender.message(lang().message("group-unknown", "group", args[3]));
            return;
        }
        // Nodes are stored lowercased, so add and remove match regardless of the case typed.
        final String node = args[4].toLowerCase(Locale.ROOT);
        final Flags flags = flags(sender, args, 5);
        if (flags == null) {
            return;
        }
        if (args[2].equalsIgnoreCase("add")) {
            group.addPermission(PermissionEntry.of(node, flags.value, flags.world, flags.server, flags.expires));
            sender.message(lang().message("group-permission-added",
                    "group", group.name(), "node", node, "scope", scope(flags)));
        } else if (group.removePermission(node, flags.world, flags.server)) {
            sender.message(lang().message("group-permission-removed", "group", group.name(), "node", node));
        } else {
            sender.message(lang().message("group-permission-missing", "group", group.name(), "node", node));
            return;
        }
        this.core.saveGroup(group);
        this.core.refreshAll();
    }

    // ----- users

    private void user(final Sender sender, final String[] args) {
        // Needs at least "user <action> <player>", so "user info" with no player name shows help.
        if (!allowed(sender, "hierarchy.command.user")) {
            return;
        }
        if (args.length < 3) {
            help(sender);
            return;
        }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "info":
                // withUser may call this lambda synchronously or from an async task, depending on
                // whether the player is online and cached.
                withUser(sender, args[2], user -> userInfo(sender, user));
                break;
            case "group":
                userGroup(sender, args);
                break;
            case "permission":
            case "perm":
                userPermission(sender, args);
                break;
            case "set":
                userSet(sender, args);
                break;
            default:
                help(sender);
        }
    }

    private void userInfo(final Sender sender, final User user) {
        // Resolution runs in the context the core builds from the platform's player object for
        // this uuid. That player comes from the same lookup that online() uses elsewhere.
        final Context context = this.core.context(online(user.uuid()));
        final Resolved resolved = this.core.users().resolve(user, context);
        final long now = System.currentTimeMillis();
        final List<String> memberships = new ArrayList<>();
        // Permanent memberships show the bare group name. Timed ones append the remaining time,
        // formatted against the same now for every entry.
        for (final Membership membership : user.groups()) {
            memberships.add(membership.permanent() ? membership.group() : membership.group() + " ("
                    + Durations.format(membership.expires(), now, lang().word("never")) + ")");
        }
        for (final String line : lang().lines("user-info",
                "player", user.name().isEmpty() ? user.uuid().toString() : user.name(),
                "uuid", user.uuid().toString(),
                "group", resolved.primaryGroup(),
                "weight", String.valueOf(resolved.weight()),
                "groups", memberships.isEmpty() ? lang().word("none") : String.join(", ", memberships),
                "prefix", empty(user.prefix()),
                "suffix", empty(user.suffix()),
                "count", String.valueOf(user.permissions().size()),
                "permissions", nodes(user.permissions()))) {
            sender.message(line);
        }
    }

    /**
     * Expects "user group <set|add|remove> <player> <group> [duration]". The group and the
     * duration are both validated before the user lookup, even for remove, so these errors arrive
     * without any async work.
     */
    private void userGroup(final Sender sender, final String[] args) {
        if (args.length < 5) {
            help(sender);
            return;
        }
        final String action = args[2].toLowerCase(Locale.ROOT);
        final Group group = this.core.groups().group(args[4]);
        if (group == null) {
            sender.message(lang().message("group-unknown", "group", args[4]));
            return;
        }
        // An expiry of 0 means permanent. Durations.parse signals a bad duration with INVALID,
        // which is checked before any user lookup.
        long expires = 0L;
        if (args.length > 5) {
            expires = Durations.parse(args[5], System.currentTimeMillis());
            if (expires == Durations.INVALID) {
                sender.message(lang().message("invalid-duration", "value", args[5]));
                return;
            }
        }
        // Copied into a final local so the lambda below can capture it.
        final long timestamp = expires;
        withUser(sender, args[3], user -> {
            // Empty for permanent memberships. Otherwise a parenthesised remaining-time text is
            // appended to the reply.
            final String when = timestamp <= 0L ? "" : " ("
                    + Durations.format(timestamp, System.currentTimeMillis(), lang().word("never")) + ")";
            switch (action) {
                case "set":
                    // "set" drops every existing membership, then adds the single new one with the
                    // parsed expiry.
                    user.clearGroups();
                    user.addGroup(group.name(), timestamp);
                    sender.message(lang().message("user-group-set",
                            "player", label(user), "group", group.name(), "duration", when));
                    break;
                case "add":
                    // Only a permanent add of an existing membership is refused. A timed add is
                    // passed on to addGroup even when the user already belongs to the group.
                    if (user.inGroup(group.name()) && timestamp <= 0L) {
                        sender.message(lang().message("user-group-exists",
                                "player", label(user), "group", group.name()));
                        return;
                    }
                    user.addGroup(group.name(), timestamp);
                    sender.message(lang().message("user-group-added",
                            "player", label(user), "group", group.name(), "duration", when));
                    break;
                case "remove":
                    if (!user.removeGroup(group.name())) {
                        sender.message(lang().message("user-group-missing",
                                "player", label(user), "group", group.name()));
                        return;
                    }
                    sender.message(lang().message("user-group-removed",
                            "player", label(user), "group", group.name()));
                    break;
                // The action word is only checked inside the lambda, so the user has already been
                // looked up. Help is shown and commit is skipped.
                default:
                    help(sender);
                    return;
            }
            // Reached only by the branches that changed the user. Every early return above skips
            // persisting.
            commit(user);
        });
    }

    /**
     * Expects "user permission <action> <player> <node> [flags...]". Any action other than "add"
     * removes. Node and flags are parsed before the user lookup.
     */
    private void userPermission(final Sender sender, final String[] args) {
        if (args.length < 5) {
            help(sender);
            return;
        }
        final boolean add = args[2].equalsIgnoreCase("add");
        final String node = args[4].toLowerCase(Locale.ROOT);
        final Flags flags = flags(sender, args, 5);
        if (flags == null) {
            return;
        }
        withUser(sender, args[3], user -> {
            if (add) {
                // The duration text is appended only for a positive expiry. 0, the Flags default,
                // produces no suffix.
                user.addPermission(PermissionEntry.of(node, flags.value, flags.world, flags.server, flags.expires));
                sender.message(lang().message("user-permission-added",
                        "player", label(user), "node", node, "scope", scope(flags),
                        "duration", flags.expires <= 0L ? ""
                                : " (" + Durations.format(flags.expires, System.currentTimeMillis(), lang().word("never")) + ")"));
            } else if (user.removePermission(node, flags.world, flags.server)) {
                sender.message(lang().message("user-permission-removed",
                        "player", label(user), "node", node));
            } else {
                sender.message(lang().message("user-permission-missing",
                        "player", label(user), "node", node));
                return;
            }
            commit(user);
        });
    }

    /**
     * Expects "user set <player> <prefix|suffix> <value...>". The property is validated before the
     * lookup. "-" or "none" clears the value, as in groupSet.
     */
    private void userSet(final Sender sender, final String[] args) {
        if (args.length < 5) {
            help(sender);
            return;
        }
        final String property = args[3].toLowerCase(Locale.ROOT);
        final String value = join(args, 4);
        final String cleared = value.equals("-") || value.equalsIgnoreCase("none") ? "" : value;
        if (!property.equals("prefix") && !property.equals("suffix")) {
            sender.message(lang().message("user-unknown-property"));
            return;
        }
        withUser(sender, args[2], user -> {
            if (property.equals("prefix")) {
                user.prefix(cleared);
            } else {
                user.suffix(cleared);
            }
            // The change is persisted and refreshed before the confirmation is sent.
            commit(user);
            sender.message(lang().message("user-updated",
                    "player", label(user), "property", property,
                    "value", cleared.isEmpty() ? lang().word("value-cleared") : cleared));
        });
    }

    /**
     * Expects "check <player> <node>". It reports the resolved tristate in the player's current
     * context, where undefined means the node is neither granted nor denied.
     */
    private void check(final Sender sender, final String[] args) {
        if (!allowed(sender, "hierarchy.command.check")) {
            return;
        }
        if (args.length < 3) {
            help(sender);
            return;
        }
        final String node = args[2].toLowerCase(Locale.ROOT);
        withUser(sender, args[1], user -> {
            final Tristate state = this.core.users().resolve(user, this.core.context(online(user.uuid()))).check(node);
            if (state == Tristate.TRUE) {
                sender.message(lang().message("check-true", "player", label(user), "node", node));
            } else if (state == Tristate.FALSE) {
                sender.message(lang().message("check-false", "player", label(user), "node", node));
            } else {
                sender.message(lang().message("check-undefined", "player", label(user), "node", node));
            }
        });
    }

    // ----- migration

    private void migrate(final Sender sender, final String[] args) {
        if (!allowed(sender, "hierarchy.command.migrate")) {
            return;
        }
        if (args.length < 2) {
            help(sender);
            return;
        }
        final String target = args[1].toLowerCase(Locale.ROOT);
        // An unknown target shows help rather than a specific error.
        if (!TARGETS.contains(target)) {
            help(sender);
            return;
        }
        if (target.equals(this.core.storageName())) {
            sender.message(lang().message("migrate-same"));
            return;
        }
        // Copies every group and user from the active storage into a newly created backend. The
        // core keeps using its current storage, because nothing here switches it.
        this.core.platform().async(() -> {
            final Storage source = this.core.storage();
            Storage destination = null;
            try {
                // A YAML destination receives a supplier that reads the groups.yml resource from
                // the platform. A MySQL destination uses the configured SQL settings.
                destination = target.equals("mysql")
                        ? new SqlStorage(this.core.settings().sql())
                        : new YamlStorage(this.core.platform().dataFolder(),
                                () -> this.core.platform().resource("groups.yml"));
                destination.initialize();
                final List<Group> groups = source.loadGroups();
                final List<User> users = source.loadUsers();
                // The "count" placeholder carries the number of groups and "users" the number of
                // users, both sent before any writes begin.
                sender.message(lang().message("migrate-running",
                        "count", String.valueOf(groups.size()),
                        "users", String.valueOf(users.size()),
                        "target", target));
                // Groups are written before users. A failure midway leaves the destination partly
                // filled, and the error is reported.
                for (final Group group : groups) {
                    destination.saveGroup(group);
                }
                for (final User user : users) {
                    destination.saveUser(user);
                }
                sender.message(lang().message("migrate-done", "target", target));
            } catch (final Exception exception) {
                this.core.platform().error("the migration failed", exception);
                sender.message(lang().message("migrate-failed", "error", String.valueOf(exception.getMessage())));
            } finally {
                if (destination != null) {
                    destination.close();
                }
            }
        });
    }

    // ----- helpers

    private void withUser(final Sender sender, final String name, final Consumer<User> action) {
        final PlatformPlayer player = this.core.platform().player(name);
        if (player != null) {
            final User cached = this.core.users().cached(player.uuid());
            if (cached != null) {
                action.accept(cached);
                return;
            }
        }
        this.core.platform().async(() -> {
            final UUID uuid = this.core.lookup(name);
            if (uuid == null) {
                sender.message(lang().message("user-unknown", "player", name));
                return;
            }
            final User known = this.core.users().cached(uuid);
            action.accept(known != null ? known : this.core.users().read(uuid, name));
        });
    }

    /**
     * Runs after every successful user change. It saves the user, invalidates the cached entry by
     * uuid, then asks the platform to refresh that uuid, in this order.
     */
    private void commit(final User user) {
        this.core.users().save(user);
        this.core.users().invalidate(user.uuid());
        this.core.platform().refresh(user.uuid());
    }

    private PlatformPlayer online(final UUID uuid) {
        return this.core.platform().player(uuid);
    }

    /**
     * Users with no recorded name are shown by their uuid string.
     */
    private String label(final User user) {
        return user.name().isEmpty() ? user.uuid().toString() : user.name();
    }

    /**
     * Both null and empty values display as the localized "none".
     */
    private String empty(final String value) {
        return value == null || value.isEmpty() ? lang().word("none") : value;
    }

    /**
     * Each entry renders through its own display(), and the results are joined with ", ". An empty
     * list shows "none".
     */
    private String nodes(final List<PermissionEntry> entries) {
        if (entries.isEmpty()) {
            return lang().word("none");
        }
        final List<String> display = new ArrayList<>(entries.size());
        for (final PermissionEntry entry : entries) {
            display.add(entry.display());
        }
        return String.join(", ", display);
    }

    private String scope(final Flags flags) {
        final StringBuilder text = new StringBuilder();
        if (!flags.world.isEmpty()) {
            text.append(" @").append(flags.world);
        }
        if (!flags.server.isEmpty()) {
            text.append(" #").append(flags.server);
        }
        return text.toString();
    }

    /**
     * Joins from index from to the end with single spaces. Callers have already ensured at least
     * one element exists at that index.
     */
    private String join(final String[] args, final int from) {
        return String.join(" ", Arrays.copyOfRange(args, from, args.length));
    }

    /**
     * Trims before parsing. Non-numeric or out-of-range input such as "99999999999" is reported to
     * the sender, and null is returned for the caller to abort.
     */
    private Integer integer(final Sender sender, final String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (final NumberFormatException exception) {
            sender.message(lang().message("invalid-number", "value", raw));
            return null;
        }
    }

    /**
     * Tokens may appear in any order, and later ones override earlier ones. "world=Nether" or
     * "w=Nether" sets world "nether", and "server=" or "s=" sets the server, while other keys are
     * silently ignored. "true" or "false" sets the grant value. Any other token, including one
     * starting with "=", must parse as a duration; otherwise the sender is told and null is
     * returned.
     */
    private Flags flags(final Sender sender, final String[] args, final int from) {
        final Flags flags = new Flags();
        for (int index = from; index < args.length; index++) {
            final String token = args[index];
            final int equals = token.indexOf('=');
            if (equals > 0) {
                final String key = token.substring(0, equals).toLowerCase(Locale.ROOT);
                final String value = token.substring(equals + 1);
                if (key.equals("world") || key.equals("w")) {
                    flags.world = value.toLowerCase(Locale.ROOT);
                } else if (key.equals("server") || key.equals("s")) {
                    flags.server = value.toLowerCase(Locale.ROOT);
                }
            } else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
                flags.value = token.equalsIgnoreCase("true");
            } else {
                final long expires = Durations.parse(token, System.currentTimeMillis());
                if (expires == Durations.INVALID) {
                    sender.message(lang().message("invalid-duration", "value", token));
                    return null;
                }
                flags.expires = expires;
            }
        }
        return flags;
    }

    // ----- tab completion

    public List<String> complete(final Sender sender, final String[] args) {
        final List<String> options = new ArrayList<>();
        if (args.length <= 1) {
            options.addAll(ROOT);
        } else if (args[0].equalsIgnoreCase("group")) {
            completeGroup(args, options);
        } else if (args[0].equalsIgnoreCase("user")) {
            completeUser(args, options);
        } else if (args[0].equalsIgnoreCase("check")) {
            if (args.length == 2) {
                options.addAll(players());
            }
        } else if (args[0].equalsIgnoreCase("migrate")) {
            if (args.length == 2) {
                options.addAll(TARGETS);
            }
        }
        // With no arguments the prefix is empty, so every option passes the filter.
        final String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        final List<String> filtered = new ArrayList<>();
        for (final String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(last)) {
                filtered.add(option);
            }
        }
        return filtered;
    }

    /**
     * Positions: args[1] is the action, args[2] is a sub-action or group name, args[3] is a
     * property or group, and args[4] is the parent for "parent".
     */
    private void completeGroup(final String[] args, final List<String> options) {
        if (args.length == 2) {
            options.addAll(GROUP_ACTIONS);
            return;
        }
        final String action = args[1].toLowerCase(Locale.ROOT);
        if (args.length == 3) {
            if (action.equals("parent") || action.equals("permission") || action.equals("perm")) {
                options.addAll(action.equals("parent") ? MEMBER_ACTIONS : NODE_ACTIONS);
            } else if (!action.equals("list") && !action.equals("create")) {
                options.addAll(this.core.groups().names());
            }
            return;
        }
        if (args.length == 4) {
            if (action.equals("set")) {
                options.addAll(PROPERTIES);
            } else if (action.equals("parent") || action.equals("permission") || action.equals("perm")) {
                options.addAll(this.core.groups().names());
            }
            return;
        }
        if (args.length == 5 && action.equals("parent")) {
            options.addAll(this.core.groups().names());
        }
    }

    /**
     * Positions: args[1] is the action, args[2] is a sub-action or player, args[3] is a property
     * or player, and args[4] is a group for "group".
     */
    private void completeUser(final String[] args, final List<String> options) {
        if (args.length == 2) {
            options.addAll(USER_ACTIONS);
            return;
        }
        final String action = args[1].toLowerCase(Locale.ROOT);
        if (args.length == 3) {
            if (action.equals("group")) {
                options.addAll(MEMBER_ACTIONS);
            } else if (action.equals("permission") || action.equals("perm")) {
                options.addAll(NODE_ACTIONS);
            } else {
                // Covers "info", "set" and unknown actions, which all take a player at this
                // position.
                options.addAll(players());
            }
            return;
        }
        if (args.length == 4) {
            if (action.equals("set")) {
                options.add("prefix");
                options.add("suffix");
            } else {
                // Covers "group" and "permission", whose player comes after the sub-action.
                options.addAll(players());
            }
            return;
        }
        if (args.length == 5 && action.equals("group")) {
            options.addAll(this.core.groups().names());
        }
    }

    /**
     * Only online players are suggested, although withUser can still resolve offline names typed
     * by hand.
     */
    private List<String> players() {
        final List<String> names = new ArrayList<>();
        for (final PlatformPlayer player : this.core.platform().onlinePlayers()) {
            names.add(player.name());
        }
        return names;
    }

    /**
     * Defaults describe an unscoped grant: empty world and server, value true, and expires 0,
     * which the replies treat as no duration.
     */
    private static final class Flags {
        private String world = "";
        private String server = "";
        private boolean value = true;
        private long expires;
    }
}
