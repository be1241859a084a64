/*
 * Keeps one player's stored data and converts it to and from a YAML mapping. Memberships and
 * permission entries live in copy-on-write lists that commands change through addGroup,
 * addPermission and their removers, while pruneExpired drops whatever has run out by a given time.
 * A membership is keyed by its group name in any case, and an entry by node, world and server.
 * Adding either replaces an older one with the same key. An expiry of 0 means permanent.
 */
package org.vallano.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.vallano.config.Section;

/** A player's own data: name, prefix, suffix, group memberships and permission entries. */
public final class User {

    private final UUID uuid;
    private volatile String name;
    private volatile String prefix = "";
    private volatile String suffix = "";
    /** Copy-on-write, so an asynchronous save can walk the lists while a command changes them. */
    private final List<Membership> groups = new CopyOnWriteArrayList<>();
    private final List<PermissionEntry> permissions = new CopyOnWriteArrayList<>();

    public User(final UUID uuid, final String name) {
        this.uuid = uuid;
        // A null name becomes an empty string, here and in every text setter, so serialize always
        // writes strings.
        this.name = name == null ? "" : name;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void name(final String name) {
        this.name = name == null ? "" : name;
    }

    public String prefix() {
        return prefix;
    }

    public void prefix(final String prefix) {
        this.prefix = prefix == null ? "" : prefix;
    }

    public String suffix() {
        return suffix;
    }

    public void suffix(final String suffix) {
        this.suffix = suffix == null ? "" : suffix;
    }

    public List<Membership> groups() {
        return groups;
    }

    public List<PermissionEntry> permissions() {
        return permissions;
    }

    /** Adds or re-times the membership of a group; true when anything changed. */
    public boolean addGroup(final String group, final long expires) {
        // A negative expiry clamps to 0, which is permanent. Adding admin with 5000 while admin
        // with 0 is held makes a different record, so the old one is removed and the new one
        // added. The same group with the same time returns false.
        final Membership membership = new Membership(group.toLowerCase(Locale.ROOT), Math.max(0L, expires));
        if (groups.contains(membership)) {
            return false;
        }
        removeGroup(group);
        groups.add(membership);
        return true;
    }

    public boolean removeGroup(final String group) {
        // Case is ignored here, while the contains check in addGroup compares the lowercased
        // record.
        return groups.removeIf(membership -> membership.group().equalsIgnoreCase(group));
    }

    public boolean inGroup(final String group) {
        return groups.stream().anyMatch(membership -> membership.group().equalsIgnoreCase(group));
    }

    public void clearGroups() {
        groups.clear();
    }

    /** Sets an entry, replacing the one of the same node, world and server. */
    public void addPermission(final PermissionEntry entry) {
        removePermission(entry.permission(), entry.world(), entry.server());
        permissions.add(entry);
    }

    public boolean removePermission(final String node, final String world, final String server) {
        return permissions.removeIf(entry -> entry.same(node, world, server));
    }

    /** Drops expired memberships and entries; true when something was removed. */
    public boolean pruneExpired(final long now) {
        // Each removeIf has its own expression, so both lists are always pruned. The permissions
        // call comes first in the ||, so it runs even when memberships is true.
        final boolean memberships = groups.removeIf(membership -> membership.expired(now));
        return permissions.removeIf(entry -> entry.expired(now)) || memberships;
    }

    public Map<String, Object> serialize() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("prefix", prefix);
        map.put("suffix", suffix);
        final Map<String, Object> memberships = new LinkedHashMap<>();
        for (final Membership membership : groups) {
            // Each group becomes a key whose value is its expiry, 0 for a permanent membership.
            memberships.put(membership.group(), membership.expires());
        }
        map.put("groups", memberships);
        map.put("permissions", permissions.stream().map(PermissionEntry::serialize).toList());
        return map;
    }

    public static User deserialize(final UUID uuid, final Section section) {
        final User user = new User(uuid, section.string("name", ""));
        user.prefix(section.string("prefix", ""));
        user.suffix(section.string("suffix", ""));
        final Section memberships = section.section("groups");
        for (final String group : memberships.keys()) {
            // Going through addGroup lowercases the keys and collapses keys that differ only in
            // case. A non-numeric expiry reads as 0 and so becomes permanent.
            user.addGroup(group, memberships.longValue(group, 0L));
        }
        for (final Object raw : section.list("permissions")) {
            // As in Group, entries are appended directly, so duplicates stored in the file are
            // kept.
            user.permissions().add(PermissionEntry.deserialize(raw));
        }
        return user;
    }
}
