/* Part of the stand-in Bukkit server (a plain stand-in for the host program, not the real server). */
package org.vallano.standin.bukkit;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/** The main scoreboard: teams by name, each holding entries (player names); an entry is in one team. */
final class StandInScoreboard implements Scoreboard {

    private final Map<String, Team> teams = new LinkedHashMap<>();

    @Override
    public synchronized Set<Team> getTeams() {
        return new LinkedHashSet<>(teams.values());
    }

    @Override
    public synchronized Team getTeam(final String name) {
        // A null name gives null here, whereas Bukkit rejects it with IllegalArgumentException.
        return teams.get(name);
    }

    @Override
    public synchronized Team registerNewTeam(final String name) {
        if (teams.containsKey(name) || name.length() > 16) {
            throw new IllegalArgumentException("team name taken or too long: " + name);
        }
        final Team team = new StandInTeam(name);
        teams.put(name, team);
        return team;
    }

    /** The team of an entry, or null. */
    synchronized Team teamOf(final String entry) {
        return teams.values().stream().filter(team -> team.hasEntry(entry)).findFirst().orElse(null);
    }

    private final class StandInTeam implements Team {

        private final String name;
        private final Set<String> entries = new LinkedHashSet<>();

        StandInTeam(final String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasEntry(final String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.contains(entry);
            }
        }

        @Override
        public void addEntry(final String entry) {
            synchronized (StandInScoreboard.this) {
                for (final Team other : teams.values()) {
                    other.removeEntry(entry);
                }
                entries.add(entry);
            }
        }

        @Override
        public boolean removeEntry(final String entry) {
            synchronized (StandInScoreboard.this) {
                return entries.remove(entry);
            }
        }

        @Override
        public Set<String> getEntries() {
            synchronized (StandInScoreboard.this) {
                return new LinkedHashSet<>(entries);
            }
        }

        @Override
        public void unregister() {
            synchronized (StandInScoreboard.this) {
                // After this call the team still answers every method. Bukkit throws
                // IllegalStateException for calls on an unregistered team.
                teams.remove(name);
            }
        }
    }
}
