package org.vallano.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

import org.vallano.command.Commands;

/** Runs the shared command registry on BungeeCord. */
public final class BungeeCommandBridge extends Command implements TabExecutor {

    private final Commands commands;

    public BungeeCommandBridge(final Commands commands) {
        // The command is registered as "hierarchy" with no permission, so every sender may run it;
        // aliases "hr", "perm" and "rank" reach the same registry.
        super("hierarchy", null, "hr", "perm", "rank");
        this.commands = commands;
    }

    @Override
    public void execute(final CommandSender sender, final String[] args) {
        // Each call wraps the sender anew; the registry never sees the BungeeCord type.
        commands.execute(new BungeeSender(sender), args);
    }

    @Override
    public Iterable<String> onTabComplete(final CommandSender sender, final String[] args) {
        // Without arguments a single blank one is passed so completion lists the first level.
        return commands.complete(new BungeeSender(sender), args.length == 0 ? new String[] {""} : args);
    }
}
