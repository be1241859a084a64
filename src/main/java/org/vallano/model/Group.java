/*
 * Carries one group's settings, parent names and permission entries, read from a YAML mapping by
 * deserialize and written back by serialize. Scalar fields are volatile and the two lists are
 * copy-on-write, so other threads see whole values while commands change them. Names are trimmed
 * and lowercased in the constructor and in the parent methods. Permission entries are keyed by
 * node, world and server, so adding one replaces any entry with the same three.
 */
package org.vallano.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.vallano.config.Section;

/** A rank: its display data, weight, formats, parents and permission entries. Names are lowercase. */
public final class Group {

    /**
     * Fixed at construction. Normalising it here lets a group keyed "Builder" in the file be found
     * and deleted as builder.
     */
    private final String name;
    private volatile String displayName = "";
    private volatile String prefix = "";
    private volatile String suffix = "";
    private volatile int weight;
    private volatile String chatFormat = "";
    private volatile String tabFormat = "";
    private volatile boolean defaultGroup;
    /**
     * Holds lowercase, unique names through addParent; GroupManager.remove and inherits read this
     * list directly.
     */
    private final List<String> parents = new CopyOnWriteArrayList<>();
    private final List<PermissionEntry> permissions = new CopyOnWriteArrayList<>();

    public Group(final String name) {
        this.name = name.trim().toLowerCase(Locale.ROOT);
    }

    public String name() {
        return name;
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(final String displayName) {
        // Null is stored as an empty string, here and in every text setter, so label and serialize
        // never see null.
        this.displayName = text(displayName);
    }

    /** The display name, else the name. */
    public String label() {
        // A group named admin with display name "" labels as admin; with "The Mods" it labels as
        // The Mods.
        return displayName.isEmpty() ? name : displayName;
    }

    public String prefix() {
        return prefix;
    }

    public void prefix(final String prefix) {
        this.prefix = text(prefix);
    }

    public String suffix() {
        return suffix;
    }

    public void suffix(final String suffix) {
        this.suffix = text(suffix);
    }

    public int weight() {
        return weight;
    }

    public void weight(final int weight) {
        this.weight = weight;
    }

    public String chatFormat() {
        return chatFormat;
    }

    public void chatFormat(final String chatFormat) {
        this.chatFormat = text(chatFormat);
    }

    public String tabFormat() {
        return tabFormat;
    }

    public void tabFormat(final String tabFormat) {
        this.tabFormat = text(tabFormat);
    }

    public boolean defaultGroup() {
        return defaultGroup;
    }

    public void defaultGroup(final boolean defaultGroup) {
        this.defaultGroup = defaultGroup;
    }

    public List<String> parents() {
        return parents;
    }

    public void addParent(final String parent) {
        // Null, blank and already present names are ignored, so adding " Default " twice leaves
        // one entry, default.
        final String lower = parent == null ? "" : parent.trim().toLowerCase(Locale.ROOT);
        if (!lower.isEmpty() && !parents.contains(lower)) {
            parents.add(lower);
        }
    }

    public boolean removeParent(final String parent) {
        return parents.remove(parent.trim().toLowerCase(Locale.ROOT));
    }

    public List<PermissionEntry> permissions() {
        return permissions;
    }

    /** Sets an entry, replacing the one of the same node, world and server. */
    public void addPermission(final PermissionEntry entry) {
        // Removing first keeps one entry per node, world and server: adding fly.use false over
        // fly.use true leaves only the false entry.
        removePermission(entry.permission(), entry.world(), entry.server());
        permissions.add(entry);
    }

    public boolean removePermission(final String node, final String world, final String server) {
        return permissions.removeIf(entry -> entry.same(node, world, server));
    }

    public Map<String, Object> serialize() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("display-name", displayName);
        map.put("prefix", prefix);
        map.put("suffix", suffix);
        map.put("weight", weight);
        map.put("chat-format", chatFormat);
        map.put("tab-format", tabFormat);
        map.put("default", defaultGroup);
        // List.copyOf snapshots the parents, so the returned map does not follow later changes to
        // the group.
        map.put("parents", List.copyOf(parents));
        map.put("permissions", permissions.stream().map(PermissionEntry::serialize).toList());
        return map;
    }

    public static Group deserialize(final String key, final Section section) {
        final Group group = new Group(key);
        group.displayName(section.string("display-name", ""));
        group.prefix(section.string("prefix", ""));
        group.suffix(section.string("suffix", ""));
        group.weight(section.integer("weight", 0));
        group.chatFormat(section.string("chat-format", ""));
        group.tabFormat(section.string("tab-format", ""));
        group.defaultGroup(section.bool("default", false));
        for (final String parent : section.strings("parents")) {
            group.addParent(parent);
        }
        for (final Object raw : section.list("permissions")) {
            // Entries are appended straight to the list, not through addPermission, so two stored
            // entries with the same key both survive loading.
            group.permissions().add(PermissionEntry.deserialize(raw));
        }
        return group;
    }

    private static String text(final String value) {
        return value == null ? "" : value;
    }
}
