/*
 * Stores groups in groups.yml, which is re-read from disk and rewritten whole on every group call,
 * and users in a UUID-keyed map that initialize fills from users.yml and that saveUser writes back
 * whole. initialize copies the default groups file when none exists and must run before user
 * lookups, because they read only the map. The lock serializes user map access and group file
 * rewrites, but loadGroups reads the file without it. revision always returns -1, so no write
 * counter is tracked.
 */
package org.vallano.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import org.vallano.config.Section;
import org.vallano.config.Yamls;
import org.vallano.model.Group;
import org.vallano.model.User;

/**
 * The YAML backed storage. Groups live in groups.yml, users in users.yml and are kept
 * in memory while loaded.
 */
public final class YamlStorage implements Storage {

    private final File groupsFile;
    private final File usersFile;
    private final Supplier<InputStream> defaults;
    /**
     * Insertion order is kept so users.yml is written in the order users were loaded or first
     * saved.
     */
    private final Map<UUID, User> users = new LinkedHashMap<>();
    /**
     * Guards the users map and the read-modify-write of groups.yml.
     */
    private final Object lock = new Object();

    public YamlStorage(final File folder, final Supplier<InputStream> defaults) {
        this.groupsFile = new File(folder, "groups.yml");
        this.usersFile = new File(folder, "users.yml");
        this.defaults = defaults;
    }

    @Override
    public String id() {
        return "yaml";
    }

    @Override
    public void initialize() throws IOException {
        // The defaults supplier is called only when groups.yml is not a regular file, so an
        // existing file is never overwritten.
        if (!this.groupsFile.isFile()) {
            Yamls.copy(this.defaults.get(), this.groupsFile);
        }
        synchronized (this.lock) {
            // Cleared first so a repeated initialize reloads the file instead of merging into the
            // old map.
            this.users.clear();
            Section root = Yamls.read(this.usersFile);
            Section section = root.section("users");
            for (String key : section.keys()) {
                // Keys that do not parse as UUIDs are skipped.
                UUID uuid = uuid(key);
                if (uuid != null) {
                    this.users.put(uuid, User.deserialize(uuid, section.child(key)));
                }
            }
        }
    }

    @Override
    public List<Group> loadGroups() throws IOException {
        // Read from disk on every call without the lock, so there is no cached group state.
        Section section = Yamls.read(this.groupsFile).section("groups");
        List<Group> loaded = new ArrayList<>();
        for (String key : section.keys()) {
            loaded.add(Group.deserialize(key, section.child(key)));
        }
        return loaded;
    }

    @Override
    public void saveGroup(final Group group) throws IOException {
        synchronized (this.lock) {
            // rawGroups reads the current file, this group's entry is replaced by name, and the
            // whole map is written back; other groups stay as the raw maps read from disk.
            Map<String, Object> root = this.rawGroups();
            root.put(group.name(), group.serialize());
            this.writeGroups(root);
        }
    }

    @Override
    public void deleteGroup(final String name) throws IOException {
        synchronized (this.lock) {
            Map<String, Object> root = this.rawGroups();
            // Every key that matches the name in any case is removed, so a hand-written key
            // such as VIP goes too; user memberships in users.yml are left untouched.
            root.keySet().removeIf(key -> key.equalsIgnoreCase(name));
            this.writeGroups(root);
        }
    }

    /**
     * Returns the same instance held in the map when the user is known, so changes to it are
     * visible to later loads before any save.
     */
    @Override
    public User loadUser(final UUID uuid, final String lastKnownName) {
        synchronized (this.lock) {
            User user = this.users.get(uuid);
            if (user == null) {
                // An unknown user is not added to the map; only saveUser stores it.
                return new User(uuid, lastKnownName);
            }
            // The stored name is overwritten with lastKnownName on every load, unless that is
            // null or empty, in which case the stored name is kept.
            if (lastKnownName != null && !lastKnownName.isEmpty()) {
                user.name(lastKnownName);
            }
            return user;
        }
    }

    @Override
    public List<User> loadUsers() {
        synchronized (this.lock) {
            // A copy, so callers can iterate it while users are saved.
            return new ArrayList<>(this.users.values());
        }
    }

    @Override
    public void saveUser(final User user) throws IOException {
        synchronized (this.lock) {
            // The map is updated first, then every user is serialized, so each save rewrites the
            // entire file.
            this.users.put(user.uuid(), user);
            Map<String, Object> entries = new LinkedHashMap<>();
            for (Map.Entry<UUID, User> entry : this.users.entrySet()) {
                entries.put(entry.getKey().toString(), entry.getValue().serialize());
            }
            Map<String, Object> root = new LinkedHashMap<>();
            root.put("users", entries);
            Yamls.write(this.usersFile, root);
        }
    }

    @Override
    public UUID lookupName(final String name) {
        synchronized (this.lock) {
            for (User user : this.users.values()) {
                // Case-insensitive match; the first user in insertion order wins when several
                // share a name.
                if (user.name().equalsIgnoreCase(name)) {
                    return user.uuid();
                }
            }
            return null;
        }
    }

    @Override
    public long revision() {
        return -1L;
    }

    @Override
    public void close() {
        synchronized (this.lock) {
            // Only empties the map; initialize has to run again to reload the users.
            this.users.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> rawGroups() throws IOException {
        Section root = Yamls.read(this.groupsFile);
        Object raw = root.raw("groups");
        Map<String, Object> groups = new LinkedHashMap<>();
        if (raw instanceof Map<?, ?>) {
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) raw).entrySet()) {
                groups.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        return groups;
    }

    private void writeGroups(final Map<String, Object> groups) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("groups", groups);
        Yamls.write(this.groupsFile, root);
    }

    /**
     * Null for malformed keys, which initialize skips.
     */
    private UUID uuid(final String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

}
