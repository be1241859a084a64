package org.vallano.bukkit.listener;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.vallano.Hierarchy;
import org.vallano.bukkit.Formats;
import org.vallano.bukkit.PermissionInjector;
import org.vallano.bukkit.TabService;

/**
 * Handles connection lifecycle: loading a player on the async pre-login thread, attaching the
 * permission mirror on join, and releasing everything on quit.
 */
public final class ConnectionListener implements Listener {

    private final Hierarchy core;
    private final PermissionInjector injector;
    private final TabService tab;
    private final Formats formats;

    /**
     * Creates the listener over the resolved {@code core}, mirror {@code injector}, tab
     * {@code tab}, and {@code formats}.
     */
    public ConnectionListener(final Hierarchy core, final PermissionInjector injector, final TabService tab, final Formats formats) {
        this.core = core;
        this.injector = injector;
        this.tab = tab;
        this.formats = formats;
    }

    /** Loads the player's profile on the async pre-login thread when the login is allowed. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPreLogin(final AsyncPlayerPreLoginEvent event) {
        // Denied logins skip loading so no profile is cached for a player who will never join.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        this.core.users().load(event.getUniqueId(), event.getName());
    }

    /**
     * Attaches the permission mirror, loads the profile asynchronously if it is not cached yet,
     * applies the tablist, and shapes the join message.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        final Player player = event.getPlayer();

        // The mirror is attached before anything else in the join handler runs.
        this.injector.attach(player);

        // Pre-login normally caches the profile; this covers a join that finds it missing, loading
        // off the main thread and refreshing once done.
        if (this.core.users().cached(player.getUniqueId()) == null) {
            this.core.platform().async(() -> {
                this.core.users().load(player.getUniqueId(), player.getName());
                // A player who quit while this load ran is unloaded again.
                if (this.core.platform().player(player.getUniqueId()) == null) {
                    this.core.users().unload(player.getUniqueId());
                }
                this.core.platform().refresh(player.getUniqueId());
            });
        }

        this.tab.apply(player);
        // Other players' tablists are reapplied too, not only the joining player's.
        this.tab.applyAll();

        if (this.core.settings().joinQuitEnabled()) {
            final String format = this.core.settings().joinFormat();
            // An empty format suppresses the message entirely rather than sending a blank line.
            event.setJoinMessage(format.isEmpty() ? null : this.formats.render(player, format));
        }
    }

    /**
     * Shapes the quit message from the player's still-resolved profile, then releases the
     * tablist teams, the mirror, and the cached profile.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        final Player player = event.getPlayer();

        if (this.core.settings().joinQuitEnabled()) {
            final String format = this.core.settings().quitFormat();
            // Rendered before unload below, while the profile is still resolvable.
            event.setQuitMessage(format.isEmpty() ? null : this.formats.render(player, format));
        }

        this.tab.cleanup(player);
        this.injector.detach(player);
        // The cached profile is dropped last, after the tablist and mirror that may read it.
        this.core.users().unload(player.getUniqueId());
    }

    /**
     * Rebuilds the context-scoped mirror and re-applies the tablist for the destination world.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onWorldChange(final PlayerChangedWorldEvent event) {
        final Player player = event.getPlayer();

        // Resolved permissions depend on world context, so the cache is dropped before the mirror
        // rebuilds for the new world.
        this.core.users().invalidate(player.getUniqueId());
        this.injector.refresh(player);
        this.tab.apply(player);
    }
}
