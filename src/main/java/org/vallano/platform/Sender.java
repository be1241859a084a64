package org.vallano.platform;

/** Whoever issued a command, reduced to what a command needs to answer. **/
public interface Sender {

    /**
     * Name of the issuer, a permission test, and a reply channel.
     */
    String name();
    boolean hasPermission(final String permission);
    void message(final String message);
}
