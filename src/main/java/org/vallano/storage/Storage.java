package org.vallano.storage;

import java.util.List;
import java.util.UUID;

import org.vallano.model.Group;
import org.vallano.model.User;

/**
 * The single contract every backend fulfils. Stores groups, users and everything hanging
 * off of them.
 */
public interface Storage {

    /**
     * A short name for the backend, such as "mysql" or "yaml".
     */
    String id();

    /**
     * Must run before any other method; backends set up files, tables or connections here.
     */
    void initialize() throws Exception;

    List<Group> loadGroups() throws Exception;

    void saveGroup(Group group) throws Exception;

    void deleteGroup(String name) throws Exception;

    User loadUser(UUID uuid, String lastKnownName) throws Exception;

    List<User> loadUsers() throws Exception;

    void saveUser(User user) throws Exception;

    /**
     * Finds the UUID registered for a player name, or null when none is known.
     */
    UUID lookupName(String name) throws Exception;

    /**
     * A counter bumped on every write, or -1 when the backend does not track one.
     */
    long revision() throws Exception;

    /**
     * Releases what initialize set up; declared without checked exceptions.
     */
    void close();

}
