/* Stand-in for Vault's API (not served by any registry): the abstract members Hierarchy overrides. */
package net.milkbowl.vault.permission;

/** The permission provider that plugins find in the services manager. */
public abstract class Permission {
    /**
     * Vault's Permission also has concrete overloads taking a Player or OfflinePlayer; here only
     * the String forms exist.
     */
    public abstract String getName();
    public abstract boolean isEnabled();
    public abstract boolean hasSuperPermsCompat();
    public abstract boolean hasGroupSupport();
    public abstract boolean playerHas(String world, String player, String permission);
    public abstract boolean playerAdd(String world, String player, String permission);
    public abstract boolean playerRemove(String world, String player, String permission);
    public abstract boolean groupHas(String world, String group, String permission);
    public abstract boolean groupAdd(String world, String group, String permission);
    public abstract boolean groupRemove(String world, String group, String permission);
    public abstract boolean playerInGroup(String world, String player, String group);
    public abstract boolean playerAddGroup(String world, String player, String group);
    public abstract boolean playerRemoveGroup(String world, String player, String group);
    public abstract String[] getPlayerGroups(String world, String player);
    public abstract String getPrimaryGroup(String world, String player);
    public abstract String[] getGroups();
}
