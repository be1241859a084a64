package org.vallano.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.vallano.model.Group;

/** Holds the loaded groups by their lowercase names. */
public final class GroupManager {

    /**
     * Keyed by Group.name(), which is already trimmed and lowercase, the form key() produces for
     * lookups.
     */
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private volatile String fallbackName = "default";

    /** The name of the group that stands in when no group carries the default flag. */
    public void fallbackName(final String name) {
        this.fallbackName = key(name);
    }

    public void replaceAll(final List<Group> loaded) {
        // Built apart first, so a group of the new load replaces the old one of its name.
        final Map<String, Group> fresh = new ConcurrentHashMap<>();
        for (final Group group : loaded) {
            fresh.put(group.name(), group);
        }
        // Stale groups go before the new ones are put, so a name present in both loads is never
        // missing from the map; readers may meanwhile see old and new group objects side by side.
        groups.keySet().retainAll(fresh.keySet());
        groups.putAll(fresh);
    }

    /** Drops the expired entries of every group; true when something was removed. */
    public boolean pruneExpired(final long now) {
        boolean changed = false;
        for (final Group group : groups.values()) {
            // The |= keeps going after the first change, so every group is pruned; the
            // copy-on-write lists allow removeIf while others read.
            changed |= group.permissions().removeIf(entry -> entry.expired(now));
        }
        return changed;
    }

    /** The names, heaviest group first. */
    public List<String> names() {
        final List<String> names = new ArrayList<>();
        for (final Group group : all()) {
            names.add(group.name());
        }
        return names;
    }

    public int size() {
        return groups.size();
    }

    /** Every group, heaviest first, then by name. */
    public Collection<Group> all() {
        final List<Group> sorted = new ArrayList<>(groups.values());
        // Equal weights fall back to name order, so the listing is stable, e.g. two groups at
        // weight 0 list alphabetically.
        sorted.sort(Comparator.<Group>comparingInt(Group::weight).reversed().thenComparing(Group::name));
        return sorted;
    }

    public boolean exists(final String name) {
        return group(name) != null;
    }

    /** The group of a name in any case, or null. */
    public Group group(final String name) {
        // Null yields null; any other name is trimmed and lowercased before the lookup.
        return name == null ? null : groups.get(key(name));
    }

    /** The flagged default group, else the one named by the fallback name. */
    public Group defaultGroup() {
        // The first flagged group met wins; markDefault leaves one flagged, but a loaded file may
        // flag several and the map's iteration order then decides.
        for (final Group group : groups.values()) {
            if (group.defaultGroup()) {
                return group;
            }
        }
        // Null when no group is flagged and none carries the fallback name.
        return groups.get(fallbackName);
    }

    public Group create(final String name, final int weight) {
        final Group group = new Group(name);
        group.weight(weight);
        // Replaces any group already stored under that name.
        groups.put(group.name(), group);
        return group;
    }

    /** Removes a group and takes its name out of every other group's parents. */
    public Group remove(final String name) {
        final Group removed = groups.remove(key(name));
        if (removed != null) {
            for (final Group other : groups.values()) {
                // Parents are kept as names, so without this a deleted group would stay listed as
                // a parent.
                other.removeParent(removed.name());
            }
        }
        return removed;
    }

    /** Makes this group the only default group. */
    public void markDefault(final Group target) {
        for (final Group group : groups.values()) {
            // Clears the flag on every other group.
            group.defaultGroup(group == target);
        }
        // Set again so the target is flagged even when it is not held in this map.
        target.defaultGroup(true);
    }

    /** Whether a group inherits from the ancestor, directly or further up. */
    public boolean inherits(final String group, final String ancestor) {
        // Depth-first walk over parent names; the seen list stops a cycle such as a, b, a from
        // looping forever, and unknown parents are skipped.
        final List<String> open = new ArrayList<>();
        final List<String> seen = new ArrayList<>();
        open.add(key(group));
        final String wanted = key(ancestor);
        while (!open.isEmpty()) {
            final Group current = groups.get(open.remove(open.size() - 1));
            if (current == null || seen.contains(current.name())) {
                continue;
            }
            seen.add(current.name());
            // A group inherits from itself only when a cycle leads back to it.
            if (current.parents().contains(wanted)) {
                return true;
            }
            open.addAll(current.parents());
        }
        return false;
    }

    private static String key(final String name) {
        // Locale.ROOT keeps the result independent of the server's locale, e.g. " Admin " becomes
        // "admin".
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
