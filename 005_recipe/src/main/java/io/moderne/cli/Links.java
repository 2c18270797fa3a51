package io.moderne.cli;

import java.nio.file.Path;

/**
 * Paths as they are shown in messages.
 */
public final class Links {
    private Links() {
    }

    /**
     * The absolute path, which terminals offer to open.
     */
    public static String link(Path path) {
        // Relative paths are resolved against the working directory.
        return path.toAbsolutePath().toString();
    }
}
