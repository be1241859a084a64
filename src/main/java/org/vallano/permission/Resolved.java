package org.vallano.permission;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.vallano.model.Tristate;

/**
 * The immutable outcome of flattening every layer of permission data for one player into a
 * single node map.
 **/
public final class Resolved {

    /**
     * Shared by every empty() call; a validUntil of Long.MAX_VALUE means stale() never reports it
     * expired.
     */
    private static final Resolved EMPTY =
            new Resolved(Collections.emptyMap(), Collections.emptyList(), "", "", "", "", "", "", 0, Long.MAX_VALUE);

    private final Map<String, Boolean> nodes;
    private final List<String> groups;
    private final String primaryGroup;
    private final String groupLabel;
    private final String prefix;
    private final String suffix;
    private final String chatFormat;
    private final String tabFormat;
    private final int weight;
    private final long validUntil;

    public Resolved(final Map<String, Boolean> nodes, final List<String> groups,
                    final String primaryGroup, final String groupLabel, final String prefix,
                    final String suffix, final String chatFormat, final String tabFormat,
                    final int weight, final long validUntil) {
        this.nodes = nodes;
        this.groups = groups;
        this.primaryGroup = primaryGroup;
        this.groupLabel = groupLabel;
        this.prefix = prefix;
        this.suffix = suffix;
        this.chatFormat = chatFormat;
        this.tabFormat = tabFormat;
        this.weight = weight;
        this.validUntil = validUntil;
    }

    /** @return A resolved set carrying no permissions, prefix, or group. **/
    public static Resolved empty() {
        return EMPTY;
    }

    /**
     * Answers a permission query, honouring exact nodes and wildcard expansions.
     *
     * @param permission The fully qualified permission node.
     * @return The tristate outcome closest to the queried node.
     **/
    public Tristate check(final String permission) {
        if (permission == null || permission.isEmpty()) {
            return Tristate.UNDEFINED;
        }
        // Queries are lowercased with the root locale, so stored node keys match only if they are
        // lowercase too.
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean exact = nodes.get(node);
        if (exact != null) {
            return Tristate.of(exact);
        }
        // Walks parent wildcards from the nearest outward: for "a.b.c" it tries "a.b.*" then
        // "a.*". A dot at index 0, or no dot at all, ends the walk.
        int dot = node.length();
        while ((dot = node.lastIndexOf('.', dot - 1)) > 0) {
            Boolean wildcard = nodes.get(node.substring(0, dot) + ".*");
            if (wildcard != null) {
                return Tristate.of(wildcard);
            }
        }
        // The bare "*" node is the last resort, below every more specific wildcard.
        Boolean root = nodes.get("*");
        return root == null ? Tristate.UNDEFINED : Tristate.of(root);
    }

    /** @return Whether the permission resolves to an explicit true value. **/
    public boolean has(final String permission) {
        // Both FALSE and UNDEFINED count as not granted.
        return check(permission) == Tristate.TRUE;
    }

    public Map<String, Boolean> nodes() { return nodes; }
    public List<String> groups() { return groups; }
    public String primaryGroup() { return primaryGroup; }
    public String groupLabel() { return groupLabel; }
    public String prefix() { return prefix; }
    public String suffix() { return suffix; }
    public String chatFormat() { return chatFormat; }
    public String tabFormat() { return tabFormat; }
    public int weight() { return weight; }

    /** @return Whether any timed entry feeding this resolution has now expired. **/
    public boolean stale(final long now) {
        // An expiry equal to now already counts as stale.
        return validUntil <= now;
    }
}
