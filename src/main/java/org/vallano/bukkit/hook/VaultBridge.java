package org.vallano.bukkit.hook;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.vallano.Hierarchy;

/** The only class that links against Vault's API; VaultHook reaches it once Vault is known to be there. */
final class VaultBridge {

    private VaultBridge() {
    }

    /** Registers the permission and chat providers with the server's services manager. */
    static void register(final Plugin plugin, final Hierarchy core) {
        final VaultPermission permission = new VaultPermission(core);
        // Highest priority, so Vault lookups return these providers ahead of any others registered
        // for the same service.
        Bukkit.getServicesManager().register(Permission.class, permission, plugin, ServicePriority.Highest);
        // The chat provider is built on the same permission instance, so both answer from one view
        // of the core.
        Bukkit.getServicesManager().register(Chat.class, new VaultChat(permission, core), plugin, ServicePriority.Highest);
    }
}
