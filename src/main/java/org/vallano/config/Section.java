package org.vallano.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A read-only view of a YAML mapping, addressed by dotted paths such as "storage.mysql.host". */
public final class Section {

    /**
     * Shared by every empty result, so it must never be changed; the empty map is immutable
     * anyway.
     */
    private static final Section EMPTY = new Section(Collections.emptyMap());

    private final Map<String, Object> values;

    private Section(final Map<String, Object> values) {
        this.values = values;
    }

    public static Section empty() {
        return EMPTY;
    }

    /** Wraps what SnakeYAML loaded; anything but a mapping, null included, is an empty section. */
    public static Section of(final Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return EMPTY;
        }
        final Map<String, Object> values = new LinkedHashMap<>();
        // YAML may load numeric or boolean keys, so every key becomes a string, a key 1 becoming
        // "1"; the copy keeps the file's order.
        map.forEach((key, value) -> values.put(String.valueOf(key), value));
        return new Section(values);
    }

    private Object get(final String path) {
        // A dotted key written as one literal key is tried first; only when that misses is the
        // path walked part by part. Nested maps keep their raw keys, so a part matches only a key
        // loaded as a string.
        Object current = values.get(path);
        if (current != null || path.indexOf('.') < 0) {
            return current;
        }
        current = values;
        for (final String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }

    public String string(final String path, final String fallback) {
        final Object value = get(path);
        // A mapping or list is no scalar, so it yields the fallback rather than its toString.
        return value == null || value instanceof Map<?, ?> || value instanceof List<?> ? fallback : String.valueOf(value);
    }

    public int integer(final String path, final int fallback) {
        // The long is cast, so a value outside the int range keeps only its low 32 bits, e.g.
        // 4294967297 reads as 1.
        return (int) longValue(path, fallback);
    }

    public long longValue(final String path, final long fallback) {
        final Object value = get(path);
        if (value instanceof Number number) {
            // A fractional number is truncated, e.g. 2.9 reads as 2.
            return number.longValue();
        }
        try {
            // Text such as " 42 " is trimmed and parsed; anything unparsable, "1.5" included,
            // gives the fallback.
            return value == null ? fallback : Long.parseLong(String.valueOf(value).trim());
        } catch (final NumberFormatException exception) {
            return fallback;
        }
    }

    public boolean bool(final String path, final boolean fallback) {
        final Object value = get(path);
        if (value instanceof Boolean flag) {
            return flag;
        }
        final String text = value == null ? "" : String.valueOf(value).trim();
        // Only "true" or "false", in any case, decide; anything else, a missing value included,
        // gives the fallback.
        return text.equalsIgnoreCase("true") || (!text.equalsIgnoreCase("false") && fallback);
    }

    /** A list of texts; a single value reads as a list of one, a missing one as an empty list. */
    public List<String> strings(final String path) {
        final List<String> texts = new ArrayList<>();
        for (final Object item : list(path)) {
            texts.add(String.valueOf(item));
        }
        return texts;
    }

    /** The raw items of a list; a single value reads as a list of one. */
    public List<Object> list(final String path) {
        final Object value = get(path);
        if (value instanceof List<?> items) {
            // A copy, so the caller may change it without touching the loaded data.
            return new ArrayList<>(items);
        }
        final List<Object> single = new ArrayList<>();
        // A mapping is no list item, so it reads as an empty list, like a missing value.
        if (value != null && !(value instanceof Map<?, ?>)) {
            single.add(value);
        }
        return single;
    }

    public Section section(final String path) {
        return of(get(path));
    }

    public Set<String> keys() {
        // Top-level keys only, as loaded.
        return values.keySet();
    }

    /** The mapping under a key of this section, the key taken as written, dots included. */
    public Section child(final String key) {
        // Unlike section, no dotted walk, so a key such as "a.b" is found as written.
        return of(values.get(key));
    }

    public Object raw(final String key) {
        return values.get(key);
    }
}
