/* Part of the stand-in Bukkit server (a plain stand-in for the host program, not the real server). */
package org.vallano.standin.bukkit;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A connected player of the stand-in server. */
public final class StandInPlayer extends StandInSender implements Player {

    private final UUID uuid;
    private volatile World world;
    private volatile String displayName;
    private volatile String listName;
    private volatile String header = "";
    private volatile String footer = "";

    StandInPlayer(final StandInServer server, final UUID uuid, final String name, final World world) {
        super(server, name, false);
        this.uuid = uuid;
        this.world = world;
        this.displayName = name;
        this.listName = name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public boolean hasPlayedBefore() {
        // Always true in this stub, even on a first join, where a real Bukkit server gives false.
        return true;
    }

    @Override
    public World getWorld() {
        return world;
    }

    void world(final World target) {
        this.world = target;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(final String name) {
        this.displayName = name == null ? getName() : name;
    }

    @Override
    public String getPlayerListName() {
        return listName;
    }

    @Override
    public void setPlayerListName(final String name) {
        this.listName = name == null ? getName() : name;
    }

    @Override
    public void setPlayerListHeaderFooter(final String top, final String bottom) {
        this.header = top == null ? "" : top;
        this.footer = bottom == null ? "" : bottom;
    }

    public String header() {
        return header;
    }

    public String footer() {
        return footer;
    }

    @Override
    public int getPing() {
        // Always 0 in this stub, unlike a real server, which reports the player's measured
        // latency.
        return 0;
    }
}
