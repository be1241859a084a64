package org.vallano.model;

import java.util.Locale;

/** The world and server a permission is evaluated in; an empty value is no scope. */
public record Context(String world, String server) {

    public static Context of(final String world, final String server) {
        // Normalised so "World" and " world" give the same scope and cache key.
        return new Context(lower(world), lower(server));
    }

    /** The key a resolved snapshot is cached under. */
    public String key() {
        // E.g. world "nether" on server "survival" gives "nether|survival"; no scope at all gives
        // "|".
        return world + "|" + server;
    }

    static String lower(final String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
