package org.vallano.bukkit;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.vallano.Hierarchy;
import org.vallano.bukkit.hook.PapiHook;
import org.vallano.permission.Resolved;
import org.vallano.text.Colors;
import org.vallano.text.Placeholders;

/**
 * Renders the configured formats for a player.
 *
 * <p>The resolved format of the player takes precedence, the configured default is the fallback. Every supported
 * placeholder is replaced before PlaceholderAPI supplies its own placeholders, after that the colour codes are
 * translated.</p>
 */
public final class Formats {

  private final Hierarchy core;
  private final PapiHook papi;

  private Method tpsMethod;

  public Formats(final Hierarchy core, final PapiHook papi) {
    this.core = core;
    this.papi = papi;
  }

  /** The resolved snapshot of a player in its current context. */
  public Resolved snapshot(final Player player) {
    return core.snapshot(player.getUniqueId(), core.context(player.getWorld().getName()));
  }

  /** Renders a format for a player. */
  public String render(final Player player, final String template) {
    return render(player, template, snapshot(player));
  }

  /** Renders a format for a player whose snapshot is already known. */
  public String render(final Player player, final String template, final Resolved resolved) {
    if (template == null || template.isEmpty()) {
      return "";
    }
    final Map<String, String> values = Placeholders.map(
        "prefix", resolved.prefix(),
        "suffix", resolved.suffix(),
        "player", player.getName(),
        "displayname", player.getDisplayName(),
        "group", resolved.primaryGroup(),
        "group_display", resolved.groupLabel(),
        "weight", String.valueOf(resolved.weight()),
        "world", player.getWorld().getName(),
        "server", core.settings().serverName(),
        "ping", String.valueOf(ping(player)),
        "online", String.valueOf(Bukkit.getOnlinePlayers().size()),
        "max", String.valueOf(Bukkit.getMaxPlayers()),
        "tps", tps()
    );
    // The built-in placeholders are replaced before PlaceholderAPI, so its results cannot be read
    // as built-in placeholders.
    String text = Placeholders.apply(template, values);
    if (core.settings().chatPlaceholderApi()) {
      text = papi.apply(player, text);
    }
    return Colors.color(text);
  }

  /** Renders the chat line for a player and a message. */
  public String chat(final Player player, final String message) {
    final Resolved resolved = snapshot(player);
    // An empty resolved chat format falls back to the configured default.
    final String template = resolved.chatFormat().isEmpty() ? core.settings().chatFormat() : resolved.chatFormat();

    // Without the colour permission the codes are stripped, so a player cannot colour a message by
    // typing codes.
    final String body = player.hasPermission(core.settings().chatColorPermission()) ? Colors.color(message) : Colors.stripCodes(message);

    // The message is inserted only after rendering and colouring, so its text is never scanned for
    // placeholders or PlaceholderAPI tokens.
    return Placeholders.apply(render(player, template, resolved), Placeholders.map("message", body));
  }

  /** Renders the tab list name of a player, cut to 256 characters. */
  public String listName(final Player player) {
    final Resolved resolved = snapshot(player);
    final String template = resolved.tabFormat().isEmpty() ? core.settings().tabNameFormat() : resolved.tabFormat();
    // A rendered name longer than 256 characters is cut to the first 256.
    return cut(render(player, template, resolved));
  }

  /** Renders the display name of a player. */
  public String displayName(final Player player) {
    final Resolved resolved = snapshot(player);
    return render(player, core.settings().displayNameFormat(), resolved);
  }

  /** Truncates a text to 256 characters. */
  private String cut(final String text) {
    return text.length() <= 256 ? text : text.substring(0, 256);
  }

  private int ping(final Player player) {
    try {
      // Throwable is caught because older servers lack getPing, which raises an error rather than
      // an exception; 0 is shown then.
      return player.getPing();
    } catch (final Throwable ignored) {
      return 0;
    }
  }

  /** The first tps value of the server, capped at 20, looked up reflectively; 20.0 when unavailable. */
  private String tps() {
    try {
      if (tpsMethod == null) {
        // The reflective method is cached after the first successful lookup.
        tpsMethod = Bukkit.getServer().getClass().getMethod("getTPS");
      }
      final Object result = tpsMethod.invoke(Bukkit.getServer());
      if (!(result instanceof double[]) || ((double[]) result).length <= 0) {
        return "20.0";
      }
      // Example: a first value of 20.04 is capped to 20.0, one of 18.456 becomes "18.5".
      return String.format(Locale.ROOT, "%.1f", Math.min(20.0, ((double[]) result)[0]));
    } catch (final ReflectiveOperationException | RuntimeException ignored) {
      return "20.0";
    }
  }
}
