/* Stand-in for PlaceholderAPI (not served by any registry): expands a few player placeholders from the player. */
package me.clip.placeholderapi;

import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    /** Replaces %player_name%, %player_displayname%, %player_world% and %player_uuid% for the player. */
    public static String setPlaceholders(final Player player, final String text) {
        if (player == null || text == null) {
            return text;
        }
        return text.replace("%player_name%", player.getName())
                .replace("%player_displayname%", player.getDisplayName())
                .replace("%player_world%", player.getWorld().getName())
                .replace("%player_uuid%", player.getUniqueId().toString());
    }
}
