/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(final boolean async) {
        this.async = async;
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
