package org.vallano.model;

/** The answer to a permission query: granted, denied, or not decided by any entry. */
public enum Tristate {
    TRUE,
    FALSE,
    UNDEFINED;

    public static Tristate of(final boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean defined() {
        return this != UNDEFINED;
    }

    public boolean asBoolean() {
        // FALSE and UNDEFINED both read as false.
        return this == TRUE;
    }
}
