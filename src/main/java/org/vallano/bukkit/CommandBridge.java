/*
 * Forwards the Bukkit command and its tab completion to the shared command service, wrapping each
 * sender.
 */
package org.vallano.bukkit;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.vallano.command.Commands;

/** Routes the plugin command to the common <code>Commands</code> service. */
public final class CommandBridge implements CommandExecutor, TabCompleter {

  private final Commands commands;

  public CommandBridge(final Commands commands) {
    this.commands = commands;
  }

  @Override
  public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {
    commands.execute(new BukkitSender(sender), args);
    // Always true, so Bukkit never prints the usage message.
    return true;
  }

  @Override
  public List<String> onTabComplete(final CommandSender sender, final Command command, final String label, final String[] args) {
    // An empty argument array is replaced by one empty string, so completion always has a current
    // token.
    return commands.complete(new BukkitSender(sender), args.length == 0 ? new String[]{""} : args);
  }
}
