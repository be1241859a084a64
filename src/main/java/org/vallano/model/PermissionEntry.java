package org.vallano.model;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.vallano.config.Section;

/** One permission node with its value, its world and server scope and its expiry (0 is permanent). */
public record PermissionEntry(String permission, boolean value, String world, String server, long expires) {

    public static PermissionEntry of(final String permission, final boolean value, final String world,
                                     final String server, final long expires) {
        // The node is lowercased and the scopes normalised like Context, so same() and applies()
        // compare like with like; a negative expiry becomes 0, permanent.
        return new PermissionEntry(permission.trim().toLowerCase(Locale.ROOT), value,
                Context.lower(world), Context.lower(server), Math.max(0L, expires));
    }

    public boolean permanent() {
        return expires == 0L;
    }

    public boolean expired(final long now) {
        return !permanent() && expires <= now;
    }

    /** Whether the entry is live and its scope covers the context; an empty scope covers every one. */
    public boolean applies(final Context context, final long now) {
        // Exact comparison, so the context must come from Context.of to be lowercase as well.
        return !expired(now)
                && (world.isEmpty() || world.equals(context.world()))
                && (server.isEmpty() || server.equals(context.server()));
    }

    /** Whether this entry has the node and scope given, the key of the entry in a list. */
    public boolean same(final String node, final String inWorld, final String onServer) {
        // The node matches in any case once trimmed; null scopes count as empty.
        return permission.equalsIgnoreCase(node.trim()) && world.equals(Context.lower(inWorld))
                && server.equals(Context.lower(onServer));
    }

    public String display() {
        // E.g. build.* set false in world nether on server survival shows as "build.* (false)
        // @nether #survival".
        return permission + (value ? "" : " (false)")
                + (world.isEmpty() ? "" : " @" + world) + (server.isEmpty() ? "" : " #" + server);
    }

    Map<String, Object> serialize() {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("node", permission);
        map.put("value", value);
        map.put("world", world);
        map.put("server", server);
        map.put("expires", expires);
        return map;
    }

    /** Reads an entry written by serialize, or a bare node string, which is granted everywhere. */
    static PermissionEntry deserialize(final Object raw) {
        if (!(raw instanceof Map<?, ?>)) {
            // A non-mapping, such as a list line "fly.use", becomes a permanent grant with no
            // scope.
            return of(String.valueOf(raw), true, "", "", 0L);
        }
        final Section section = Section.of(raw);
        // value defaults to true, so an entry that leaves it out grants the node.
        return of(section.string("node", ""), section.bool("value", true), section.string("world", ""),
                section.string("server", ""), section.longValue("expires", 0L));
    }
}
