/*
 * Creates a directory and any missing parents unless a directory already exists there, rethrowing
 * I/O failures as UncheckedIOException.
 */
package io.moderne.cli.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtils {
    private FileUtils() {
    }

    public static void createDirectoriesIfNotExists(Path dir) {
        if (!Files.isDirectory(dir)) {
            try {
                Files.createDirectories(dir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
