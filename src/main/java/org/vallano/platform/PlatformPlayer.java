package org.vallano.platform;

import java.util.UUID;

/** A connected player as Hierarchy sees one. **/
public interface PlatformPlayer {

    /**
     * Unique id and name; Platform.refresh addresses a player by this id.
     */
    UUID uuid();
    String name();

    /** @return The world the player is in. **/
    String world();

    /** @return The server the player is on. **/
    String server();

    /** Sends a message to the player. **/
    void message(final String message);
}
