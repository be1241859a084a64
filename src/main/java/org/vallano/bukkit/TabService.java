package org.vallano.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.vallano.Hierarchy;
import org.vallano.permission.Resolved;

/**
 * controls display names, the header and footer and the sorted tab list.
 */
public final class TabService {

    private static final String TEAM_PREFIX = "hy";

    private final Plugin plugin;
    private final Hierarchy core;
    private final Formats formats;
    private BukkitTask updateTask;
    private BukkitTask animationTask;
    private int headerFrame;
    private int footerFrame;

    public TabService(final Plugin plugin, final Hierarchy core, final Formats formats) {
        this.plugin = plugin;
        this.core = core;
        this.formats = formats;
    }

    /** start the repeating updates. */
    public void start() {
        stop();
        // with both features off no task is scheduled, and stop has already cancelled old ones.
        if (!core.settings().tabEnabled() && !core.settings().displayNameEnabled()) return;
        final long interval = core.settings().tabUpdateTicks();
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::applyAll, interval, interval);
        // the header and footer animate on a clock of their own.
        final long animation = core.settings().tabAnimationTicks();
        // animation needs the tab list on, a positive interval and a header or footer with more
        // than one frame.
        final boolean animated = core.settings().tabEnabled() && animation > 0L && (core.settings().tabHeader().size() > 1 || core.settings().tabFooter().size() > 1);
        if (animated) {
            animationTask = Bukkit.getScheduler().runTaskTimer(plugin, this::advance, animation, animation);
        }
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
    }

    /** refresh every online player. */
    public void applyAll() {
        for (final Player player : Bukkit.getOnlinePlayers()) apply(player);
    }

    /** apply display name, list name, sorting, header and footer for one player. */
    public void apply(final Player player) {
        if (core.settings().displayNameEnabled()) {
            player.setDisplayName(formats.displayName(player));
        }
        if (!core.settings().tabEnabled()) return;
        player.setPlayerListName(formats.listName(player));
        if (core.settings().tabSortByWeight()) sort(player);
        header(player);
    }

    /** remove the team entry of a player, dropping teams that become empty. */
    public void cleanup(final Player player) {
        final Scoreboard board = board();
        if (board == null) return;
        // teams are copied first because unregistering while iterating the live set could fail.
        for (final Team team : new ArrayList<>(board.getTeams())) {
            if (team.getName().startsWith(TEAM_PREFIX) && team.hasEntry(player.getName())) {
                team.removeEntry(player.getName());
                if (team.getEntries().isEmpty()) team.unregister();
            }
        }
    }

    /** remove every team created by this service. */
    public void release() {
        final Scoreboard board = board();
        if (board == null) return;
        for (final Team team : new ArrayList<>(board.getTeams())) {
            if (team.getName().startsWith(TEAM_PREFIX)) team.unregister();
        }
    }

    private void advance() {
        headerFrame++;
        footerFrame++;
        for (final Player player : Bukkit.getOnlinePlayers()) header(player);
    }

    private void header(final Player player) {
        final List<String> header = core.settings().tabHeader();
        final List<String> footer = core.settings().tabFooter();
        if (header.isEmpty() && footer.isEmpty()) return;
        // the frame counters wrap by modulo, for example frame 5 with 3 header lines shows line 2.
        final String top = header.isEmpty() ? "" : formats.render(player, header.get(headerFrame % header.size()));
        final String bottom = footer.isEmpty() ? "" : formats.render(player, footer.get(footerFrame % footer.size()));
        player.setPlayerListHeaderFooter(top, bottom);
    }

    private void sort(final Player player) {
        final Scoreboard board = board();
        if (board == null) return;
        final Resolved resolved = formats.snapshot(player);
        // invert the weight so the highest rank sorts to the top.
        final int rank = Math.max(0, Math.min(9999, 9999 - resolved.weight()));
        // only lowercase letters and digits are kept, so uppercase group letters are dropped from
        // the name.
        final String group = resolved.primaryGroup().replaceAll("[^a-z0-9]", "");
        // names are capped at 16 characters, so "hy" and four digits leave ten for the group and
        // longer groups can share a team.
        final String name = cut(TEAM_PREFIX + String.format(Locale.ROOT, "%04d", rank) + group);
        Team team = board.getTeam(name);
        if (team == null) team = board.registerNewTeam(name);
        // an entry must only ever be in one team, so drop the stale ones.
        for (final Team other : new ArrayList<>(board.getTeams())) {
            if (!other.getName().equals(name) && other.hasEntry(player.getName())) {
                other.removeEntry(player.getName());
            }
        }
        // stale teams are left registered here even when empty, and cleanup and release drop them
        // later.
        if (!team.hasEntry(player.getName())) team.addEntry(player.getName());
    }

    private String cut(final String name) {
        return name.length() <= 16 ? name : name.substring(0, 16);
    }

    private Scoreboard board() {
        final ScoreboardManager manager = Bukkit.getScoreboardManager();
        return manager == null ? null : manager.getMainScoreboard();
    }
}
