package org.vallano.bukkit;

import org.bukkit.command.CommandSender;
import org.vallano.platform.Sender;

/** A Bukkit command sender, a player or the console, as the commands see it. */
public final class BukkitSender implements Sender {

  private final CommandSender sender;

  public BukkitSender(final CommandSender sender) {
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
    // Bukkit takes the text as a plain string, so unlike the proxy no chat components are built.
    sender.sendMessage(message);
  }
}
