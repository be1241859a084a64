/*
 * Keeps the platform-independent state of the permissions core: settings, language, groups, users
 * and the active storage. Start-up reads defaults, settings, storage and groups in that order,
 * then schedules a repeating tick. The tick prunes expired user data and, on SQL storage, polls a
 * revision number to pick up group changes made elsewhere. Reload swaps the storage only when the
 * configured kind changes. Group writes run asynchronously against whichever storage is current at
 * the moment of the call.
 */
package org.vallano;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.vallano.config.Section;
import org.vallano.config.Settings;
import org.vallano.config.Yamls;
import org.vallano.group.GroupManager;
import org.vallano.lang.Lang;
import org.vallano.model.Context;
import org.vallano.model.Group;
import org.vallano.model.Tristate;
import org.vallano.model.User;
import org.vallano.permission.Resolved;
import org.vallano.permission.Resolver;
import org.vallano.platform.Platform;
import org.vallano.platform.PlatformPlayer;
import org.vallano.storage.SqlStorage;
import org.vallano.storage.Storage;
import org.vallano.storage.YamlStorage;
import org.vallano.user.UserManager;

/**
 * The platform independent heart of Hierarchy.
 *
 * <p>It loads the configuration and the storage, builds the managers, keeps the optional MySQL storage
 * synchronised and offers the reading and writing surface that the platform adapters build upon.</p>
 */
public final class Hierarchy {

  /** The period of the maintenance task, in seconds. */
  private static final long TICK_SECONDS = 5;

  private final Platform platform;

  private final Settings settings = new Settings();
  private final Lang lang = new Lang();
  private final GroupManager groups = new GroupManager();
  private final Resolver resolver;
  private final UserManager users;

  /**
   * Volatile because reload swaps it while async tasks and the tick read it; null between closing
   * and opening.
   */
  private volatile Storage storage;
  /**
   * Last storage revision seen; -1 means unknown and never matches a real revision in the tick.
   */
  private volatile long revision = -1L;
  /**
   * Seconds counted up by the tick since the last sync check; only the tick touches it.
   */
  private long sinceSync;

  public Hierarchy(final Platform platform) {
    this.platform = platform;
    this.resolver = new Resolver(groups);
    // Passing a method reference rather than the storage lets the user manager see a storage
    // swapped by reload.
    this.users = new UserManager(platform, resolver, this::storage);
  }

  /** Loads the configuration, opens the storage and starts the maintenance task. */
  public void start() throws Exception {
    // Order matters: settings read config.yml from the data folder, storage choice depends on
    // settings, and groups come from storage.
    extractDefaults();
    loadSettings();
    openStorage();
    loadGroups();
    platform.repeat(this::tick, TICK_SECONDS);
  }

  /** Re-reads the configuration and the groups and recalculates every online player. */
  public void reload() throws Exception {
    // With no storage open, the empty id never equals a wanted id, so a storage is always opened.
    final String previous = storage == null ? "" : storage.id();
    loadSettings();
    final String wanted = settings.mysql() ? "mysql" : "yaml";
    if (!previous.equals(wanted)) {
      // The old storage is closed before the new one opens, so only one is held at a time.
      closeStorage();
      openStorage();
    }
    loadGroups();
    users.reloadOnline();
    refreshAll();
  }

  /** Releases the storage at the end of a plugin shutdown. */
  public void shutdown() {
    closeStorage();
    users.clear();
  }

  private void extractDefaults() throws Exception {
    final File folder = platform.dataFolder();
    // Creation is attempted only when the folder is missing; a failed mkdirs aborts start-up.
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IllegalStateException("cannot create " + folder.getAbsolutePath());
    }
    Yamls.copy(platform.resource("config.yml"), new File(folder, "config.yml"));
    Yamls.copy(platform.resource("lang/en.yml"), new File(folder, "lang/en.yml"));
    Yamls.copy(platform.resource("lang/de.yml"), new File(folder, "lang/de.yml"));
  }

  private void loadSettings() throws Exception {
    settings.load(Yamls.read(new File(platform.dataFolder(), "config.yml")));
    groups.fallbackName(settings.defaultGroup());

    // The bundled English file is always the fallback. The chosen language comes from the data
    // folder when that file exists, otherwise from the bundled resource of the same name.
    final Section fallback = Yamls.read(platform.resource("lang/en.yml"));
    final File file = new File(platform.dataFolder(), "lang/" + settings.language() + ".yml");
    final Section override = file.isFile() ? Yamls.read(file) : Yamls.read(platform.resource("lang/" + settings.language() + ".yml"));
    lang.load(fallback, override, settings.language());
  }

  private void openStorage() throws Exception {
    if (settings.mysql()) {
      final SqlStorage sql = new SqlStorage(settings.sql());
      // Any failure to initialise MySQL closes the half-open connection and drops through to the
      // yaml storage below.
      try {
        sql.initialize();
        this.storage = sql;
        platform.info("using the MySQL storage");
        return;
      } catch (final Exception exception) {
        sql.close();
        platform.error("the MySQL storage is unavailable, falling back to yaml", exception);
      }
    }
    final YamlStorage yaml = new YamlStorage(platform.dataFolder(), () -> platform.resource("groups.yml"));
    yaml.initialize();
    this.storage = yaml;
  }

  private void closeStorage() {
    if (storage != null) {
      storage.close();
      storage = null;
    }
  }

  private void loadGroups() throws Exception {
    List<Group> loaded = storage.loadGroups();
    // An empty storage is seeded from the bundled groups, and each group is written back so the
    // next load finds them.
    if (loaded.isEmpty()) {
      loaded = bundledGroups();
      for (final Group group : loaded) {
        storage.saveGroup(group);
      }
    }
    groups.replaceAll(loaded);
    // Expiry is pruned against the current time. User caches are invalidated, and the revision is
    // recorded so the tick does not reload these same groups at once.
    groups.pruneExpired(System.currentTimeMillis());
    users.invalidateAll();
    revision = safeRevision();
  }

  /** Builds the starter groups from the resource and always guarantees that a default group exists. */
  private List<Group> bundledGroups() throws Exception {
    final Section section = Yamls.read(platform.resource("groups.yml")).section("groups");
    final List<Group> loaded = new ArrayList<>();
    for (final String key : section.keys()) {
      loaded.add(Group.deserialize(key, section.child(key)));
    }
    // If the resource defines no groups, a single group named by the configured default is created
    // and flagged as default.
    if (loaded.isEmpty()) {
      final Group fallback = new Group(settings.defaultGroup());
      fallback.defaultGroup(true);
      loaded.add(fallback);
    }
    return loaded;
  }

  private long safeRevision() {
    try {
      // Returns -1 both for no storage and for a failed read, so callers treat both as unknown.
      return storage == null ? -1L : storage.revision();
    } catch (final Exception exception) {
      return -1L;
    }
  }

  private void tick() {
    final long now = System.currentTimeMillis();

    for (final User user : users.all()) {
      // Only users that actually lost an expired entry are saved, invalidated and refreshed.
      if (user.pruneExpired(now)) {
        users.save(user);
        users.invalidate(user.uuid());
        platform.refresh(user.uuid());
      }
    }

    // The counter grows in TICK_SECONDS steps. For example, with syncSeconds 12 the check fires at
    // 15 s (ticks of 5, 10, 15), then the counter resets. An interval of 0 or less disables
    // syncing, and only SQL storage is polled.
    sinceSync += TICK_SECONDS;
    final int interval = settings.syncSeconds();
    if (interval > 0 && sinceSync >= interval && storage instanceof SqlStorage) {
      sinceSync = 0;
      final long current = safeRevision();
      if (current >= 0 && current != revision) {
        // The revision is stored before loading, so a failed load is not retried until the
        // revision changes again.
        revision = current;
        try {
          // Unlike loadGroups, this path neither seeds empty results nor prunes expired group
          // entries.
          groups.replaceAll(storage.loadGroups());
          users.reloadOnline();
          refreshAll();
          platform.info("reloaded groups and players after a change on another server");
        } catch (final Exception exception) {
          platform.error("could not synchronise with the database", exception);
        }
      }
    }
  }

  /** Invalidates and refreshes the attachment of every online player. */
  public void refreshAll() {
    users.invalidateAll();
    for (final PlatformPlayer player : platform.onlinePlayers()) {
      platform.refresh(player.uuid());
    }
  }

  public Platform platform() {
    return platform;
  }

  public Settings settings() {
    return settings;
  }

  public Lang lang() {
    return lang;
  }

  public GroupManager groups() {
    return groups;
  }

  public UserManager users() {
    return users;
  }

  public Storage storage() {
    return storage;
  }

  public String storageName() {
    return storage == null ? "none" : storage.id();
  }

  /** Builds the evaluation context for a player, falling back to the configured server name. */
  public Context context(final PlatformPlayer player) {
    if (player == null) {
      // A null player gets an empty world and the configured server name.
      return Context.of("", settings.serverName());
    }
    final String server = player.server();
    // A blank or null server reported by the player falls back to the configured name.
    return Context.of(player.world(), server == null || server.isEmpty() ? settings.serverName() : server);
  }

  /** Builds the evaluation context for a world name. */
  public Context context(final String world) {
    return Context.of(world, settings.serverName());
  }

  /** The resolved snapshot of a player in a context. */
  public Resolved snapshot(final UUID uuid, final Context context) {
    return users.snapshot(uuid, context);
  }

  /** The state of a permission for a player in a context. */
  public Tristate check(final UUID uuid, final String permission, final Context context) {
    return users.snapshot(uuid, context).check(permission);
  }

  /** Persists a group asynchronously. */
  public void saveGroup(final Group group) {
    // The storage is copied to a local first, so a concurrent close cannot null it between the
    // check and the async write. With no storage, the save is skipped silently.
    final Storage active = storage;
    if (active == null) {
      return;
    }
    platform.async(() -> {
      try {
        active.saveGroup(group);
      } catch (final Exception exception) {
        platform.error("could not save the group " + group.name(), exception);
      }
    });
  }

  /** Deletes a group from the storage asynchronously. */
  public void deleteGroup(final String name) {
    final Storage active = storage;
    if (active == null) {
      return;
    }
    platform.async(() -> {
      try {
        active.deleteGroup(name);
      } catch (final Exception exception) {
        platform.error("could not delete the group " + name, exception);
      }
    });
  }

  /** Looks a user up by name, preferring online players and the storage last seen names over a name derived id. */
  public UUID lookup(final String name) {
    // Lookup order is: exact online name, then cached users ignoring case, then storage, and last
    // the platform's offline id, which may be null.
    final PlatformPlayer online = platform.player(name);
    if (online != null) {
      return online.uuid();
    }

    for (final User cached : users.all()) {
      if (cached.name().equalsIgnoreCase(name)) {
        return cached.uuid();
      }
    }

    final Storage active = storage;
    if (active != null) {
      try {
        final UUID stored = active.lookupName(name);
        if (stored != null) {
          return stored;
        }
      } catch (final Exception exception) {
        // A storage failure is logged and the lookup continues with the platform fallback.
        platform.error("could not look up the player " + name, exception);
      }
    }
    return platform.offlineUuid(name);
  }

  public String version() {
    return platform.version();
  }
}
