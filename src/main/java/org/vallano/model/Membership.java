package org.vallano.model;

/** A user's membership of a group, until the expiry (0 is permanent). */
public record Membership(String group, long expires) {

    public boolean permanent() {
        return expires == 0L;
    }

    public boolean expired(final long now) {
        // An expiry equal to now already counts as expired; 0 never expires.
        return !permanent() && expires <= now;
    }
}
