/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml, run by the executor and completer the plugin sets. */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(final Plugin owner) {
        this.owner = owner;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        // A disabled owner gives false here; Bukkit throws instead.
        return owner.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        return owner.isEnabled() && completer != null ? completer.onTabComplete(sender, this, alias, args) : new ArrayList<>();
    }
}
