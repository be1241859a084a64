/*
 * Converts ampersand colour codes and six-digit hex tokens into section-sign formatting codes, and
 * offers two ways to remove codes: strip deletes what color produces, while stripCodes deletes raw
 * input codes without translating them.
 */
package org.vallano.text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Translates user text into section-sign codes and exposes stripped forms. */
public final class Colors {

    private static final char SECTION = '§';
    private static final String CODES = "0123456789abcdefklmnorxABCDEFKLMNORX";
    /**
     * Takes either the & or < prefix, with an optional closing >, so &#112233, <#112233> and
     * <#112233 all match.
     */
    private static final Pattern HEX = Pattern.compile("[&<]#([0-9a-fA-F]{6})>?");
    private static final Pattern SECTION_CODE = Pattern.compile("(?i)§[0-9A-FK-ORX]");
    private static final Pattern HEX_INPUT = Pattern.compile("[&<]#[0-9a-fA-F]{6}>?");

    private Colors() {
    }

    /** Colour translator: & codes and &#RRGGBB / <#RRGGBB> hex input → §-code output. */
    public static String color(final String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder(input.length() + 16);
        Matcher hex = HEX.matcher(input);
        while (hex.find()) {
            String rgb = hex.group(1).toLowerCase(Locale.ROOT);
            // Builds §x followed by each digit prefixed with §, so #A1B2C3 becomes §x§a§1§b§2§c§3.
            StringBuilder repl = new StringBuilder(14).append(SECTION).append('x');
            for (int i = 0; i < rgb.length(); i++) {
                repl.append(SECTION).append(rgb.charAt(i));
            }
            hex.appendReplacement(out, Matcher.quoteReplacement(repl.toString()));
        }
        hex.appendTail(out);
        // Runs after hex expansion. The loop stops one short of the end, so a trailing & stays,
        // and &&a becomes &§a because & itself is not a code.
        char[] chars = out.toString().toCharArray();
        for (int i = 0; i + 1 < chars.length; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Remove every colour code, leaving clean text. */
    public static String strip(final String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        // Translating first turns & codes and hex tokens into § pairs, which the case-insensitive
        // pattern then deletes.
        return SECTION_CODE.matcher(color(input)).replaceAll("");
    }

    /** Remove &/§ codes and hex tags without translating to section signs. */
    public static String stripCodes(final String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        // Hex tokens must go first: their leading & is followed by #, which is not a code, so the
        // loop below would keep it.
        String without = HEX_INPUT.matcher(input).replaceAll("");
        StringBuilder out = new StringBuilder(without.length());
        for (int i = 0; i < without.length(); i++) {
            char c = without.charAt(i);
            if ((c == '&' || c == '§') && i + 1 < without.length()
                    && CODES.indexOf(without.charAt(i + 1)) >= 0) {
                // Skips the code character as well, so &&a yields & and §x leaves nothing.
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
