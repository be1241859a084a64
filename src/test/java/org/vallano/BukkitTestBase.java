package org.vallano;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;
import org.vallano.standin.bukkit.StandInServer;

/** Runs the plugin as the stand-in Bukkit server loads it, from the built classes and plugin.yml. */
abstract class BukkitTestBase {

    /**
     * JUnit gives each test a fresh folder, so config, data files and the server's state never
     * carry over between tests.
     */
    @TempDir
    File folder;
    StandInServer server;
    /** How many output lines expect has read past. */
    private int seen;

    /** Writes config.yml with the given text replacements of the bundled one, before the server starts. */
    void config(final String... replacements) throws IOException {
        String text = Files.readString(Path.of("src/main/resources/config.yml"));
        // Replacements are read in pairs, old text then new. An odd last argument is ignored, and
        // each pair works on the text the earlier pairs produced.
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            text = text.replace(replacements[index], replacements[index + 1]);
        }
        final File file = new File(folder, "plugins/Hierarchy/config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    void start() throws Exception {
        // The server's console goes to a discarded buffer. Tests read lines through
        // server.output() in expect instead.
        server = StandInServer.start(folder, new PrintStream(new ByteArrayOutputStream()), List.of(new File("target/classes")));
        // Reset so expect scans the new server's output from its first line. An index left from
        // the previous run could skip lines.
        seen = 0;
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null) {
            server.stop();
            // Cleared so that a second stop, from restart and then from @AfterEach, does not stop
            // the same server twice.
            server = null;
        }
    }

    /** Stops and starts the server again on the same folder. */
    void restart() throws Exception {
        stop();
        start();
    }

    void line(final String... lines) {
        for (final String each : lines) {
            server.handle(each);
        }
    }

    /** Gives the asynchronous, unordered saves time to land, as a person typing the next command would. */
    void settle() throws InterruptedException {
        Thread.sleep(300L);
    }

    /** Asks again, as a person waits for a step the plugin runs asynchronously, until the answer is yes, within expect's time. */
    void eventually(final Callable<Boolean> answer) throws Exception {
        final long end = System.currentTimeMillis() + 15_000L;
        // The answer is asked at least once, even if the deadline has already passed.
        while (!answer.call()) {
            if (System.currentTimeMillis() > end) {
                fail("the answer stayed no");
            }
            Thread.sleep(50L);
        }
    }

    Player player(final String name) {
        return server.getPlayerExact(name);
    }

    File data(final String name) {
        return new File(folder, "plugins/Hierarchy/" + name);
    }

    /** Waits for the next output line, after those already expected, that holds the text (colour codes removed). */
    String expect(final String text) throws InterruptedException {
        final long end = System.currentTimeMillis() + 15_000L;
        while (System.currentTimeMillis() < end) {
            final List<String> output = server.output();
            for (int index = seen; index < output.size(); index++) {
                // "§." removes the section sign and the one character after it, so "§cDone" is
                // matched as "Done".
                final String plain = output.get(index).replaceAll("§.", "");
                if (plain.contains(text)) {
                    // Only lines up to the match are consumed and later ones stay for the next
                    // call, so expects must follow output order.
                    seen = index + 1;
                    return plain;
                }
            }
            Thread.sleep(20L);
        }
        // fail throws, so nothing is returned. The message lists only the lines not yet consumed.
        return fail("no line with '" + text + "' in " + server.output().subList(seen, server.output().size()));
    }
}
