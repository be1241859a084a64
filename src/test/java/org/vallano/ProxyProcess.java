/*
 * Runs a proxy in a JVM of its own and drives it through its console. The constructor writes
 * config.yml with the text replacements applied, copies the built plugin jar, starts the process
 * and a daemon thread that collects its merged output, then blocks until the startup line appears.
 * line types commands, and expect searches the collected lines forward from a shared cursor, so
 * each line is matched at most once. loaded repeats hr info until the count matches, and close
 * types stop.
 */
package org.vallano;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stand-in proxy run as its README command runs it: its own JVM, the built jar in its plugins folder. */
final class ProxyProcess implements AutoCloseable {

    private final Process process;
    private final PrintWriter input;
    private final List<String> output = new CopyOnWriteArrayList<>();
    /**
     * Index of the first output line that expect has not consumed yet; only expect moves it, and
     * only forward.
     */
    private int seen;

    /** Starts a proxy in the folder; config.yml is the bundled one with the text replacements given. */
    ProxyProcess(final File folder, final String... replacements) throws IOException {
        final File data = new File(folder, "plugins/Hierarchy");
        data.mkdirs();
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Replacements come as from/to pairs, and the index + 1 < length test drops an odd last
        // entry, so {"a", "b", "c"} only replaces a with b.
        for (int index = 0; index + 1 < replacements.length; index += 2) {
            config = config.replace(replacements[index], replacements[index + 1]);
        }
        Files.writeString(new File(data, "config.yml").toPath(), config);
        Files.copy(Path.of("target/Hierarchy.jar"), new File(folder, "plugins/Hierarchy.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The stubs jar followed by the dependency classpath read from classpath.txt, joined with
        // the platform's path separator.
        final String classpath = "stubs/target/hierarchy-stubs-1.0.0.jar" + File.pathSeparator
                + Files.readString(Path.of("stubs/target/classpath.txt")).trim();
        process = new ProcessBuilder("java", "-cp", classpath, "org.vallano.standin.bungee.StandInProxy", folder.getPath())
                .redirectErrorStream(true).start();
        input = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        final Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = lines.readLine()) != null) {
                    // Colour codes, a section sign and the character after it, are removed so that
                    // expected text matches plainly.
                    output.add(line.replaceAll("§.", ""));
                }
            } catch (final IOException ignored) {
                // the process ended
            }
        });
        // Daemon, so a reader blocked on a hung process does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        expect("Done: the proxy is running");
    }

    void line(final String... lines) {
        for (final String line : lines) {
            input.println(line);
        }
    }

    /** Waits for the next output line, after those already expected, that holds the text. */
    String expect(final String text) {
        final long end = System.currentTimeMillis() + 20_000L;
        while (System.currentTimeMillis() < end) {
            for (int index = seen; index < output.size(); index++) {
                if (output.get(index).contains(text)) {
                    seen = index + 1;
                    return output.get(index);
                }
            }
            try {
                Thread.sleep(20L);
            } catch (final InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        // fail always throws, and returning its result lets the method type check as String; the
        // message lists the lines not yet consumed.
        return fail("no line with '" + text + "' in " + output.subList(seen, output.size()));
    }

    /** Types hr info again, as a person waits for the login's asynchronous load, until it counts the players given. */
    void loaded(final int players) {
        final long end = System.currentTimeMillis() + 20_000L;
        String answer = "";
        // Each round consumes one answer through expect, so stale counts are skipped. The deadline
        // is only checked between rounds, and each expect may wait up to 20 seconds itself.
        while (!answer.endsWith("players loaded: " + players) && System.currentTimeMillis() < end) {
            line("hr info");
            answer = expect("players loaded: ");
        }
        if (!answer.endsWith("players loaded: " + players)) {
            fail(answer);
        }
    }

    @Override
    public void close() throws InterruptedException {
        line("stop");
        // Gives the proxy 20 seconds to stop on its own before killing it.
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
