package org.vallano.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML reading and writing through SnakeYAML, isolating the parser from the rest of the core. */
public final class Yamls {

    private Yamls() {
    }

    /** A missing file reads as an empty section; a malformed one fails with an IOException. */
    public static Section read(final File file) throws IOException {
        // A directory or missing path is not an error, so first runs start from an empty section.
        if (!file.isFile()) {
            return Section.empty();
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return Section.of(new Yaml().load(reader));
        } catch (RuntimeException malformed) {
            throw new IOException(file.getName() + ": " + malformed.getMessage(), malformed);
        }
    }

    public static Section read(final InputStream stream) throws IOException {
        if (stream == null) {
            return Section.empty();
        }
        // The stream is closed here even though the caller opened it.
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return Section.of(new Yaml().load(reader));
        } catch (RuntimeException malformed) {
            throw new IOException(malformed.getMessage(), malformed);
        }
    }

    public static void write(final File file, final Map<String, Object> content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getAbsolutePath());
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // Writing to a sibling temporary file then moving it over the target means a failed dump
        // leaves the old file intact rather than half written.
        File temporary = new File(parent, file.getName() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(content, writer);
        }
        // The temporary file stays behind if the dump throws, and is overwritten on the next
        // write.
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies a bundled default when the live file does not exist yet. */
    public static void copy(final InputStream stream, final File target) throws IOException {
        // An existing file is never overwritten, so user edits survive, and its stream is closed
        // unread; a null resource stream is skipped.
        if (stream == null || target.isFile()) {
            if (stream != null) {
                stream.close();
            }
            return;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getAbsolutePath());
        }
        // The passed stream is closed here, including when the copy fails.
        try (InputStream source = stream) {
            Files.copy(source, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
