/* Stand-in for the Bukkit API (not served by any registry): only what Hierarchy calls. */
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(final Throwable cause) {
        super(cause);
    }
}
