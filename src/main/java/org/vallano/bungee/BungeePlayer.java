package org.vallano.bungee;

import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.vallano.platform.PlatformPlayer;

/** A player on the proxy: his server is the one he is connected to, the world is empty. */
public final class BungeePlayer implements PlatformPlayer {

    private final ProxiedPlayer player;

    public BungeePlayer(final ProxiedPlayer player) {
        this.player = player;
    }

    @Override
    public UUID uuid() {
        return player.getUniqueId();
    }

    @Override
    public String name() {
        return player.getName();
    }

    @Override
    public String world() {
        // The proxy has no worlds; the empty string is no world scope, as Context reads it.
        return "";
    }

    @Override
    public String server() {
        // getServer() can be null, for instance before the player reaches a backend server; the
        // empty name then means no server scope.
        return player.getServer() == null ? "" : player.getServer().getInfo().getName();
    }

    @Override
    public void message(final String message) {
        // The proxy sends chat components, so legacy colour codes are converted here.
        player.sendMessage(TextComponent.fromLegacyText(message));
    }
}
