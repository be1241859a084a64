package org.vallano.permission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vallano.group.GroupManager;
import org.vallano.model.Context;
import org.vallano.model.Group;
import org.vallano.model.Membership;
import org.vallano.model.PermissionEntry;
import org.vallano.model.User;

/**
 * Evaluates a user into a resolved set of permission nodes by walking the inheritance graph. Groups
 * are applied lowest weight first so heavier groups override conflicting values, parents are visited
 * before the groups that inherit from them, and individual overrides win over every group source.
 * Cycles and excessive depth are guarded against, and expired timed entries are excluded.
 **/
public final class Resolver {

    private static final int MAX_DEPTH = 32;

    private final GroupManager groups;

    public Resolver(final GroupManager groups) {
        this.groups = groups;
    }

    /**
     * Resolves the effective permissions, prefix, suffix, and formats for one user in one context.
     *
     * @param user The stored user carrying membership and personal overrides.
     * @param context The context governing the entries that apply.
     * @param now The moment against which expiry is judged.
     * @return The flattened result.
     **/
    public Resolved resolve(final User user, final Context context, final long now) {
        List<Group> direct = new ArrayList<>();
        // Earliest expiry among the timed memberships and entries that fed the result; stays
        // Long.MAX_VALUE when all are permanent.
        long validUntil = Long.MAX_VALUE;

        for (Membership membership : user.groups()) {
            if (membership.expired(now)) {
                continue;
            }
            if (!membership.permanent()) {
                validUntil = Math.min(validUntil, membership.expires());
            }
            Group group = groups.group(membership.group());
            // Memberships naming a group the manager does not return are skipped.
            if (group != null) {
                direct.add(group);
            }
        }
        // The default group is used only when no live membership resolved to a group.
        if (direct.isEmpty()) {
            Group fallback = groups.defaultGroup();
            if (fallback != null) {
                direct.add(fallback);
            }
        }
        // Ascending weight, so later and heavier groups overwrite earlier values. The sort is
        // stable, so equal weights keep membership order.
        direct.sort(Comparator.comparingInt(Group::weight));

        List<Group> chain = new ArrayList<>();
        // Shared across all direct groups, so a parent reached twice is applied once, at its first
        // position. Cycles also stop here.
        Set<String> seen = new HashSet<>();
        for (Group group : direct) {
            collect(group, seen, chain, 0);
        }

        Map<String, Boolean> nodes = new HashMap<>();
        for (Group group : chain) {
            for (PermissionEntry entry : group.permissions()) {
                if (entry.applies(context, now)) {
                    nodes.put(entry.permission(), entry.value());
                    if (!entry.permanent()) {
                        validUntil = Math.min(validUntil, entry.expires());
                    }
                }
            }
        }
        // User entries go last so they override every group value.
        for (PermissionEntry entry : user.permissions()) {
            if (entry.applies(context, now)) {
                nodes.put(entry.permission(), entry.value());
                if (!entry.permanent()) {
                    validUntil = Math.min(validUntil, entry.expires());
                }
            }
        }

        List<Group> byWeight = new ArrayList<>(chain);
        // Descending weight: prefix, suffix and formats come from the heaviest group in the chain,
        // parents included, that sets one.
        byWeight.sort(Comparator.<Group>comparingInt(Group::weight).reversed());
        // Primary is the heaviest direct group; an inherited parent is never primary, even when
        // heavier.
        Group primary = direct.isEmpty() ? null : direct.get(direct.size() - 1);

        List<String> names = new ArrayList<>(byWeight.size());
        for (Group group : byWeight) {
            names.add(group.name());
        }

        return new Resolved(
                Collections.unmodifiableMap(nodes),
                Collections.unmodifiableList(names),
                primary == null ? "" : primary.name(),
                primary == null ? "" : primary.label(),
                first(user.prefix(), byWeight, Group::prefix),
                first(user.suffix(), byWeight, Group::suffix),
                first("", byWeight, Group::chatFormat),
                first("", byWeight, Group::tabFormat),
                primary == null ? 0 : primary.weight(),
                validUntil);
    }

    private void collect(final Group group, final Set<String> seen, final List<Group> chain, final int depth) {
        // Depths 0 through 32 are walked; ancestors beyond that are left out without notice.
        if (depth > MAX_DEPTH || !seen.add(group.name())) {
            return;
        }
        List<Group> parents = new ArrayList<>();
        for (String name : group.parents()) {
            Group parent = groups.group(name);
            if (parent != null) {
                parents.add(parent);
            }
        }
        // Heavier parents are collected later, so their values win among siblings.
        parents.sort(Comparator.comparingInt(Group::weight));
        for (Group parent : parents) {
            collect(parent, seen, chain, depth + 1);
        }
        // Added after its parents, so the group's own entries override inherited ones.
        chain.add(group);
    }

    /**
     * A non-empty override wins. Otherwise the first non-empty value in the given order is used,
     * or "" when none sets one.
     */
    private String first(final String override, final List<Group> ordered, final Accessor accessor) {
        if (override != null && !override.isEmpty()) {
            return override;
        }
        for (Group group : ordered) {
            String value = accessor.get(group);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private interface Accessor {
        String get(Group group);
    }
}
