package org.vallano.bungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PermissionCheckEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

import org.vallano.Hierarchy;
import org.vallano.model.Tristate;

/** Glues BungeeCord's events into the core: lifecycle and permission enforcement. */
public final class BungeeListener implements Listener {

    private final Hierarchy core;
    private final BungeeTab tab;

    public BungeeListener(final Hierarchy core, final BungeeTab tab) {
        this.core = core;
        this.tab = tab;
    }

    /**
     * Answers BungeeCord's permission checks for players.
     * Defining only when the plugin actually holds a rule keeps BungeeCord's own defaults intact.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPermissionCheck(final PermissionCheckEvent event) {
        // Console and other non-player senders have no UUID to resolve, so they are left
        // untouched.
        if (!(event.getSender() instanceof ProxiedPlayer player)) {
            return; // non-player senders keep BungeeCord's own rules
        }
        Tristate state = core.check(
                player.getUniqueId(), event.getPermission(), core.context(new BungeePlayer(player)));
        // An undefined result leaves the event as it was, so a permission the plugin has no rule
        // for falls back to BungeeCord's configured groups.
        if (state.defined()) {
            event.setHasPermission(state.asBoolean());
        }
    }

    @EventHandler
    public void onLogin(final PostLoginEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // Loading may hit storage, so it runs off the event thread; the tab is applied only after
        // the user is loaded so placeholders resolve.
        core.platform().async(() -> {
            core.users().load(player.getUniqueId(), player.getName());
            // A player who disconnected while this load ran is unloaded again.
            if (core.platform().player(player.getUniqueId()) == null) {
                core.users().unload(player.getUniqueId());
            }
            tab.apply(player);
        });
    }

    @EventHandler
    public void onDisconnect(final PlayerDisconnectEvent event) {
        // Unloading runs inline, so it can happen before a still-running async load from login
        // finishes; that load then unloads the player itself.
        core.users().unload(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onServerSwitch(final ServerSwitchEvent event) {
        ProxiedPlayer player = event.getPlayer();
        // Dropping the cached resolution forces the next check to rebuild with the new server in
        // its context.
        core.users().invalidate(player.getUniqueId()); // the server context changed
        tab.apply(player);
    }
}
