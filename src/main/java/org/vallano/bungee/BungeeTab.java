/*
 * Shows animated tab header and footer lines taken from the settings. start() cancels any earlier
 * task and, unless the tab is disabled or both frame lists are empty, schedules advance().
 * advance() bumps the shared frame counter and re-renders every online player. apply() is also
 * called directly from login, server switch and refresh, using whatever frame is current. Header
 * and footer cycle on their own, each taking the frame modulo its own length.
 */
package org.vallano.bungee;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

import org.vallano.Hierarchy;
import org.vallano.permission.Resolved;
import org.vallano.text.Colors;
import org.vallano.text.Placeholders;

/** Animated tab list: cycles the configured header and footer frames on a scheduled task. */
public final class BungeeTab {

    private final Plugin plugin;
    private final Hierarchy core;
    private ScheduledTask task;
    private int frame;

    public BungeeTab(final Plugin plugin, final Hierarchy core) {
        this.plugin = plugin;
        this.core = core;
    }

    public void start() {
        // Cancelling first keeps a repeated start() from leaving two animation tasks running.
        stop();
        if (!core.settings().tabEnabled()) {
            return;
        }
        if (core.settings().tabHeader().isEmpty() && core.settings().tabFooter().isEmpty()) {
            return;
        }
        // Ticks are converted at 50 ms each, with a floor of 1000 ms: 20 ticks gives 1000 ms, 40
        // gives 2000 ms, and 0 or 10 gives 1000 ms.
        long millis = Math.max(1000L, core.settings().tabAnimationTicks() * 50L);
        task = ProxyServer.getInstance().getScheduler()
                .schedule(plugin, this::advance, millis, millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Renders the current header and footer frame for one player. */
    public void apply(final ProxiedPlayer player) {
        if (!core.settings().tabEnabled()) {
            return;
        }
        List<String> header = core.settings().tabHeader();
        List<String> footer = core.settings().tabFooter();
        if (header.isEmpty() && footer.isEmpty()) {
            return;
        }
        // Example: at frame 5 with three header lines and two footer lines, header index 5 % 3 = 2
        // and footer index 5 % 2 = 1.
        String top = header.isEmpty() ? "" : render(
                player, header.get(frame % header.size()));
        String bottom = footer.isEmpty() ? "" : render(
                player, footer.get(frame % footer.size()));
        // An empty list on one side is sent as empty text, so only the other side shows content.
        player.setTabHeader(TextComponent.fromLegacyText(top), TextComponent.fromLegacyText(bottom));
    }

    private void advance() {
        frame++;
        for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
            apply(player);
        }
    }

    /** Fills in the placeholders of a frame for one player and colors it. */
    public String render(final ProxiedPlayer player, final String template) {
        // Resolves the player's prefix, suffix and group fresh on every render, in the player's
        // current context.
        Resolved resolved = core.snapshot(player.getUniqueId(), core.context(new BungeePlayer(player)));
        // world is always empty and tps always "20.0"; server is empty while the player has no
        // backend server yet.
        return Colors.color(Placeholders.apply(template, Placeholders.map(
                "prefix", resolved.prefix(),
                "suffix", resolved.suffix(),
                "player", player.getName(),
                "displayname", player.getDisplayName(),
                "group", resolved.primaryGroup(),
                "group_display", resolved.groupLabel(),
                "weight", String.valueOf(resolved.weight()),
                "world", "",
                "server", player.getServer() == null ? "" : player.getServer().getInfo().getName(),
                "ping", String.valueOf(player.getPing()),
                "online", String.valueOf(ProxyServer.getInstance().getOnlineCount()),
                "max", String.valueOf(ProxyServer.getInstance().getConfig().getPlayerLimit()),
                "tps", "20.0")));
    }
}
