/*
 * Adapts a live Bukkit Player to PlatformPlayer: identity, name and messages come from the player
 * on each call, the world from wherever he stands at that moment, and the server from the name
 * fixed at construction.
 */
package org.vallano.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.vallano.platform.PlatformPlayer;

/** An online Bukkit player; his server is the name the platform passes. */
public final class BukkitPlayer implements PlatformPlayer {

  private final Player player;
  private final String server;

  public BukkitPlayer(final Player player, final String server) {
    this.player = player;
    this.server = server;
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
    return player.getWorld().getName();
  }

  @Override
  public String server() {
    return server;
  }

  @Override
  public void message(final String message) {
    player.sendMessage(message);
  }
}
