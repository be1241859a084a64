/*
 * Holds the active language as two sections and answers each lookup from the override first, then
 * the fallback, then a given default. load swaps all three fields, and message, lines and word all
 * read through them.
 */
package org.vallano.lang;

import java.util.ArrayList;
import java.util.List;

import org.vallano.config.Section;
import org.vallano.text.Colors;
import org.vallano.text.Placeholders;

/**
 * The messages of one language. A key the chosen language leaves out is read from the fallback;
 * messages start with the language's "prefix", line lists and words do not.
 */
public final class Lang {

    private volatile Section fallback = Section.empty();
    private volatile Section override = Section.empty();
    private volatile String code = "en";

    public void load(final Section fallback, final Section override, final String code) {
        this.fallback = fallback;
        this.override = override;
        this.code = code;
    }

    public String code() {
        return code;
    }

    public String message(final String key, final String... pairs) {
        // A key missing from both sections comes out as the key itself after the prefix. The pairs
        // are filled in before colouring, so text inserted by a pair is coloured too.
        return Colors.color(Placeholders.apply(text("prefix", "") + text(key, key), pairs));
    }

    public List<String> lines(final String key, final String... pairs) {
        // Lists are not merged line by line: a non-empty override list wins whole, otherwise the
        // fallback list is used, which may be empty.
        List<String> raw = override.strings(key);
        if (raw.isEmpty()) {
            raw = fallback.strings(key);
        }
        final List<String> lines = new ArrayList<>(raw.size());
        for (final String line : raw) {
            lines.add(Colors.color(Placeholders.apply(line, pairs)));
        }
        return lines;
    }

    public String word(final String key) {
        return text("words." + key, key);
    }

    private String text(final String key, final String missing) {
        return override.string(key, fallback.string(key, missing));
    }
}
