package org.vallano.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

import org.vallano.platform.Sender;

/** A proxy command sender, a player or the console, as the commands see it. */
public final class BungeeSender implements Sender {

    private final CommandSender sender;

    public BungeeSender(final CommandSender sender) {
        this.sender = sender;
    }

    @Override
    public String name() {
        return sender.getName();
    }

    @Override
    public boolean hasPermission(final String permission) {
        return sender.hasPermission(permission);
    }

    @Override
    public void message(final String message) {
        // Proxy messages are components; fromLegacyText turns legacy colour codes into them.
        sender.sendMessage(TextComponent.fromLegacyText(message));
    }
}
