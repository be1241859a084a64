package org.vallano.bukkit.hook;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * An optional bridge onto PlaceholderAPI. It is resolved reflectively, so this plugin carries no
 * compile-time dependency on it: when the plugin is present its placeholders are expanded, and
 * when it is absent the text comes back untouched.
 */
public final class PapiHook {

    /**
     * Null whenever PlaceholderAPI is absent or could not be resolved; every other method treats
     * null as "leave text untouched".
     */
    private Method method;

    /** Connects to PlaceholderAPI if it is present on the server. */
    public void connect() {
        // The plugin check comes first so the class lookup below is only attempted when
        // PlaceholderAPI is installed.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            this.method = null;
            return;
        }

        try {
            final Class<?> papi = Class.forName("me.clip.placeholderapi.PlaceholderAPI");
            try {
                // The Player overload is preferred; the OfflinePlayer overload is the fallback
                // when only that signature is exposed.
                this.method = papi.getMethod("setPlaceholders", Player.class, String.class);
            } catch (final NoSuchMethodException ignored) {
                this.method = papi.getMethod("setPlaceholders", OfflinePlayer.class, String.class);
            }
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            this.method = null;
        }
    }

    /** Whether PlaceholderAPI is available to expand placeholders through. */
    public boolean available() {
        return this.method != null;
    }

    /** Expands PlaceholderAPI placeholders in {@code text} for {@code player}. */
    public String apply(final Player player, final String text) {
        // Text with no '%' cannot hold a placeholder, so the reflective call is skipped.
        if (this.method == null || text == null || text.indexOf('%') < 0) {
            return text;
        }

        try {
            // Static method, hence the null receiver; valueOf turns a null result into the string
            // "null".
            return String.valueOf(this.method.invoke(null, player, text));
        } catch (final ReflectiveOperationException | RuntimeException ignored) {
            // A failed expansion returns the original text unchanged.
            return text;
        }
    }
}
