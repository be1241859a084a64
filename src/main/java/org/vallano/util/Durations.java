package org.vallano.util;

import java.util.Locale;

/** Parses and renders temporary-grant durations. 0 means permanent. */
public final class Durations {

    public static final long INVALID = -1L;

    private Durations() {
    }

    /** Whether the word form for a permanent grant was given. */
    public static boolean permanentWord(final String input) {
        if (input == null) {
            return false;
        }
        String lower = input.trim().toLowerCase(Locale.ROOT);
        // "-" also counts as permanent.
        return lower.equals("permanent") || lower.equals("perm")
                || lower.equals("never") || lower.equals("-");
    }

    /**
     * Parse a duration into an absolute expiry timestamp. Returns 0 for
     * permanent, a positive timestamp for a finite grant, or INVALID for
     * garbage input.
     */
    public static long parse(final String input, final long now) {
        if (input == null || input.isEmpty()) {
            return INVALID;
        }
        if (permanentWord(input)) {
            return 0L;
        }
        String text = input.trim().toLowerCase(Locale.ROOT);
        long millis = 0L;
        long number = 0L;
        boolean digits = false;
        // Number-unit pairs add up: "1h30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms after now.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10L + (c - '0');
                digits = true;
                continue;
            }
            if (!digits) {
                // A unit letter with no digits before it, such as "h" or "1hh", is rejected. Any
                // space or other character after the trim also fails here, as an unknown unit.
                return INVALID;
            }
            long unit = unit(c);
            if (unit == INVALID) {
                return INVALID;
            }
            millis += number * unit;
            number = 0L;
            digits = false;
        }
        // A trailing number without a unit counts as minutes.
        if (digits) {
            // "90" therefore means 90 minutes.
            millis += number * 60_000L;
        }
        // Zero totals such as "0m" are INVALID, because 0 is reserved for permanent.
        return millis <= 0L ? INVALID : now + millis;
    }

    private static long unit(final char unit) {
        switch (unit) {
            case 's':
                return 1_000L;
            case 'm':
                return 60_000L;
            case 'h':
                return 3_600_000L;
            case 'd':
                return 86_400_000L;
            case 'w':
                return 604_800_000L;
            case 'y':
                // A year is fixed at 365 days.
                return 31_536_000_000L;
            default:
                return INVALID;
        }
    }

    /** Render an absolute expiry as a readable countdown. */
    public static String format(final long expires, final long now, final String never) {
        // 0 or any negative value renders as the permanent text.
        if (expires <= 0L) {
            return never;
        }
        long remaining = expires - now;
        if (remaining < 1_000L) {
            // Past expiries and those under a second away show "0s" rather than a negative or
            // empty countdown.
            return "0s";
        }
        StringBuilder out = new StringBuilder();
        long days = remaining / 86_400_000L;
        remaining -= days * 86_400_000L;
        long hours = remaining / 3_600_000L;
        remaining -= hours * 3_600_000L;
        long minutes = remaining / 60_000L;
        remaining -= minutes * 60_000L;
        long seconds = remaining / 1_000L;
        if (days > 0L) {
            out.append(days).append("d ");
        }
        if (hours > 0L) {
            out.append(hours).append("h ");
        }
        // Coarser units hide finer ones: 90,061,000 ms gives "1d 1h", and 3,725,000 ms gives "1h
        // 2m" with no seconds.
        if (minutes > 0L && days == 0L) {
            out.append(minutes).append("m ");
        }
        if (seconds > 0L && days == 0L && hours == 0L) {
            out.append(seconds).append('s');
        }
        return out.toString().trim();
    }
}
