/*
 * Replaces %key% tokens in a template with values from a map whose keys are lower-cased, so
 * lookups ignore case. The varargs overload builds that map from key/value pairs before
 * substituting.
 */
package org.vallano.text;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Tiny %placeholder% substitution. */
public final class Placeholders {

    private Placeholders() {
    }

    /** Build a map from alternating key/value pairs. */
    public static Map<String, String> map(final String... pairs) {
        Map<String, String> values = new LinkedHashMap<>();
        // A trailing key without a value is ignored, null values become empty strings, and a
        // repeated key keeps its last value.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            values.put(pairs[i].toLowerCase(Locale.ROOT), pairs[i + 1] == null ? "" : pairs[i + 1]);
        }
        return values;
    }

    /**
     * Substitute {@code %key%} tokens in one pass. Keys are case-insensitive;
     * an unknown token is left intact.
     */
    public static String apply(final String template, final Map<String, String> values) {
        if (template == null || template.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(template.length() + 32);
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            // Substituted values are appended and not rescanned, so a value containing %x% stays
            // literal.
            int close = template.indexOf('%', i + 1);
            if (close < 0) {
                out.append(template, i, template.length());
                break;
            }
            String key = template.substring(i + 1, close).toLowerCase(Locale.ROOT);
            String value = values.get(key);
            if (value == null) {
                // Unknown tokens, including %% unless the empty key is mapped, are copied
                // verbatim, and scanning resumes after their closing %.
                out.append(template, i, close + 1);
            } else {
                out.append(value);
            }
            i = close + 1;
        }
        return out.toString();
    }

    public static String apply(final String template, final String... pairs) {
        return apply(template, map(pairs));
    }
}
