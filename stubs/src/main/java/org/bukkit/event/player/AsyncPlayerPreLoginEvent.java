/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

public final class AsyncPlayerPreLoginEvent extends Event {

    public enum Result {
        ALLOWED
    }

    private final String name;
    private final UUID uniqueId;
    /**
     * Fixed ALLOWED; Bukkit lets listeners disallow.
     */
    private final Result result = Result.ALLOWED;

    public AsyncPlayerPreLoginEvent(final String name, final UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return result;
    }
}
