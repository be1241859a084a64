/*
 * Replaces server chat with a line rendered from the sender's resolved format. Paper's component
 * chat event is registered reflectively when its classes exist, otherwise the Bukkit legacy event
 * is used. Both paths cancel the original event and hand the plain text to a shared delivery step
 * that broadcasts to the world or server and optionally to the console.
 */
package org.vallano.bukkit;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.vallano.Hierarchy;

/**
 * Formats the chat of Bukkit servers with the resolved chat format of the sending player.
 *
 * <p>The component based chat event of Paper is detected reflectively; when it is missing the legacy chat event
 * is used instead.</p>
 */
public final class ChatService implements Listener {

  private final Plugin plugin;
  private final Hierarchy core;
  private final Formats formats;

  /**
   * Reflective handles filled by registerModern, and reset to null when it fails.
   */
  private Method messageMethod;
  private Method serializeMethod;
  private Object serializer;

  public ChatService(final Plugin plugin, final Hierarchy core, final Formats formats) {
    this.plugin = plugin;
    this.core = core;
    this.formats = formats;
  }

  /** Registers the chat listeners, picking the chat event available on the server. */
  public void register() {
    // With chat disabled, no listener is registered at all.
    if (!core.settings().chatEnabled()) {
      return;
    }
    if (registerModern()) {
      plugin.getLogger().info("chat formatting uses the component chat event");
    } else {
      Bukkit.getPluginManager().registerEvents(this, plugin);
      plugin.getLogger().info("chat formatting uses the legacy chat event");
    }
  }

  /**
   * Skips events cancelled earlier, then cancels this one so the server does not also broadcast
   * it.
   */
  @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
  public void onChat(final AsyncPlayerChatEvent event) {
    event.setCancelled(true);
    deliver(event.getPlayer(), event.getMessage());
  }

  private boolean registerModern() {
    try {
      // A missing class throws, which selects the legacy listener.
      final Class<? extends Event> eventType = Class.forName("io.papermc.paper.event.player.AsyncChatEvent").asSubclass(Event.class);
      final Class<?> componentType = Class.forName("net.kyori.adventure.text.Component");
      final Class<?> serializerType = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");

      messageMethod = eventType.getMethod("message");
      // legacySection is static, hence the null receiver.
      serializer = serializerType.getMethod("legacySection").invoke(null);
      serializeMethod = serializerType.getMethod("serialize", componentType);

      final EventExecutor executor = (listener, event) -> handleModern(event);
      // The final true makes the registration ignore already cancelled events, matching the legacy
      // handler.
      Bukkit.getPluginManager().registerEvent(eventType, this, EventPriority.NORMAL, executor, plugin, true);
      return true;
    } catch (final ReflectiveOperationException | RuntimeException ignored) {
      // Cleared so a partial lookup leaves no half-set handles.
      messageMethod = null;
      serializeMethod = null;
      serializer = null;
      return false;
    }
  }

  private void handleModern(final Event event) {
    // Guards the casts below against event types that are not cancellable player events.
    if (!(event instanceof Cancellable) || !(event instanceof PlayerEvent)) {
      return;
    }
    final Cancellable cancellable = (Cancellable) event;
    try {
      final Object component = messageMethod.invoke(event);
      final String message = String.valueOf(serializeMethod.invoke(serializer, component));
      // The event is cancelled only after conversion succeeds; on failure the server's own chat
      // goes ahead.
      cancellable.setCancelled(true);
      deliver(((PlayerEvent) event).getPlayer(), message);
    } catch (final ReflectiveOperationException | RuntimeException exception) {
      plugin.getLogger().warning("could not format a chat message: " + exception.getMessage());
    }
  }

  /** Renders and delivers one message. */
  private void deliver(final Player player, final String message) {
    final String line = formats.chat(player, message);
    if (core.settings().chatPerWorld()) {
      // Per-world mode reaches only players in the sender's world.
      for (final Player receiver : player.getWorld().getPlayers()) {
        receiver.sendMessage(line);
      }
    } else {
      for (final Player receiver : Bukkit.getOnlinePlayers()) {
        receiver.sendMessage(line);
      }
    }
    if (core.settings().chatLogToConsole()) {
      Bukkit.getConsoleSender().sendMessage(line);
    }
  }
}
