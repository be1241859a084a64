package org.vallano.bukkit.hook;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.vallano.Hierarchy;

/**
 * Registers Hierarchy as the Vault permission and chat provider. Vault's API classes are touched
 * only after its presence is confirmed.
 */
public final class VaultHook {

    /**
     * Set only after a successful registration, so a failed attempt can be retried by a later
     * connect call.
     */
    private boolean registered;

    /**
     * Registers the providers with Vault, if Vault is present and they are not already in place.
     */
    public void connect(final Plugin plugin, final Hierarchy core) {
        if (this.registered || Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return;
        }

        try {
            // Vault classes are probed by name before VaultBridge is touched, so a missing API
            // returns quietly instead of failing to link.
            Class.forName("net.milkbowl.vault.permission.Permission");
        } catch (final ClassNotFoundException ignored) {
            return;
        }

        try {
            VaultBridge.register(plugin, core);
            this.registered = true;
            plugin.getLogger().info("registered the Vault permission and chat provider");
        } catch (final Throwable error) {
            plugin.getLogger().warning("could not register the Vault provider: " + error.getMessage());
        }
    }
}
