package org.vallano.user;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.vallano.model.Context;
import org.vallano.model.User;
import org.vallano.permission.Resolved;
import org.vallano.permission.Resolver;
import org.vallano.platform.Platform;
import org.vallano.storage.Storage;

/**
 * Owns the in-memory user cache and each user's resolved-snapshot cache.
 * The hot-path accessors never touch I/O.
 */
public final class UserManager {

    private final Platform platform;
    private final Resolver resolver;
    private final Supplier<Storage> storage;
    private final Map<UUID, User> cache = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Resolved>> snapshots = new ConcurrentHashMap<>();

    public UserManager(final Platform platform, final Resolver resolver,
            final Supplier<Storage> storage) {
        this.platform = platform;
        this.resolver = resolver;
        this.storage = storage;
    }

    /** Load (or create-in-memory) a user; the result is always cached. */
    public User load(final UUID uuid, final String name) {
        // On a storage failure read throws, so nothing is cached.
        User user = read(uuid, name);
        cache.put(uuid, user);
        // A snapshot left from an earlier session must not outlive the newly loaded data.
        snapshots.remove(uuid);
        return user;
    }

    /** Load a user without caching; a storage failure is logged and thrown. */
    public User read(final UUID uuid, final String name) {
        Storage store = storage.get();
        // With no storage, users exist only in memory.
        if (store == null) {
            return new User(uuid, name);
        }
        try {
            User user = store.loadUser(uuid, name);
            // The stored name is replaced with the one the caller supplies, unless that is null or
            // empty.
            if (name != null && !name.isEmpty()) {
                user.name(name);
            }
            if (user.pruneExpired(System.currentTimeMillis())) {
                // Expired grants were removed, so the pruned state is written back asynchronously.
                save(user);
            }
            return user;
        } catch (Exception e) {
            platform.error("could not load the player " + uuid, e);
            // A blank user in its place would overwrite the stored data on its next save.
            throw new IllegalStateException("could not load the player " + uuid, e);
        }
    }

    /** Evict a user from the caches. */
    public void unload(final UUID uuid) {
        cache.remove(uuid);
        snapshots.remove(uuid);
    }

    public User cached(final UUID uuid) {
        return cache.get(uuid);
    }

    public Collection<User> all() {
        return cache.values();
    }

    public int size() {
        return cache.size();
    }

    /** Drop every cached user. */
    public void clear() {
        cache.clear();
        snapshots.clear();
    }

    /** Force the next check or lookup for one user to resolve fresh. */
    public void invalidate(final UUID uuid) {
        // Only snapshots are dropped; the cached User stays.
        snapshots.remove(uuid);
    }

    public void invalidateAll() {
        snapshots.clear();
    }

    /** Re-read every cached player's data. */
    public void reloadOnline() {
        // Iterating a ConcurrentHashMap key set tolerates concurrent changes. A user removed
        // meanwhile is skipped, and replace keeps out one removed or reloaded during the read.
        for (UUID uuid : cache.keySet()) {
            User old = cache.get(uuid);
            if (old != null) {
                cache.replace(uuid, old, read(uuid, old.name()));
            }
        }
        // Cleared after every reread so no snapshot mixes old and new data.
        snapshots.clear();
    }

    /** The user's resolved snapshot for a context, recomputed when stale. */
    public Resolved snapshot(final UUID uuid, final Context context) {
        long now = System.currentTimeMillis();
        // Snapshots are kept per context key, so one user holds one entry per context seen.
        Map<String, Resolved> per = snapshots.computeIfAbsent(uuid, id -> new ConcurrentHashMap<>());
        String key = context.key();
        Resolved current = per.get(key);
        if (current != null && !current.stale(now)) {
            return current;
        }
        User user = cache.get(uuid);
        // An uncached player resolves as a blank user. That result is still stored as a snapshot
        // until it goes stale or is invalidated.
        Resolved fresh = resolver.resolve(user == null ? new User(uuid, "") : user, context, now);
        per.put(key, fresh);
        return fresh;
    }

    /** Resolve a user that is not necessarily the cached instance. */
    public Resolved resolve(final User user, final Context context) {
        return resolver.resolve(user, context, System.currentTimeMillis());
    }

    /** Persist one user off the caller's thread. */
    public void save(final User user) {
        // The store is taken on the caller's thread, so the task writes to the storage current at
        // call time.
        Storage store = storage.get();
        if (store == null) {
            return;
        }
        // Failures are only logged; the caller never learns of them.
        platform.async(() -> {
            try {
                store.saveUser(user);
            } catch (Exception e) {
                platform.error("could not save the player " + user.uuid(), e);
            }
        });
    }

    /** Persist one user synchronously. */
    public void saveBlocking(final User user) throws Exception {
        Storage store = storage.get();
        if (store != null) {
            // Exceptions propagate to the caller, unlike save.
            store.saveUser(user);
        }
    }
}
