/*
 * Checks how ConfigurationDirectory picks its root from MODERNE_CLI_HOME or the user's home,
 * creates nested directories under it, and copies a bundled classpath resource there. The root is
 * held in static state, so each test resets it with setRootDir(null) afterwards.
 */
package io.moderne.cli.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConfigurationDirectoryTest {
    @TempDir
    Path tmp;

    @AfterEach
    void reset() {
        ConfigurationDirectory.setRootDir(null);
    }

    @Test
    void cliHomeSubPathsAndBundledResource() throws Exception {
        Path home = tmp.resolve("cli-home");
        // The environment is passed as a map, so no real environment variable is needed.
        assertEquals(home, ConfigurationDirectory.getRootDir(Map.of("MODERNE_CLI_HOME", home.toString())));

        // The path is expected under the root just returned, and the directories are expected to
        // exist.
        Path runs = ConfigurationDirectory.dotModerne("recipes", "abc");
        assertEquals(home.resolve("recipes").resolve("abc"), runs);
        assertTrue(Files.isDirectory(runs));

        Path copied = ConfigurationDirectory.getClasspathResource("bundled.txt");
        assertEquals(home.resolve("bundled.txt"), copied);
        assertEquals("bundled\n", Files.readString(copied));
        // The copy is refreshed from the bundled resource on every call.
        Files.writeString(copied, "changed");
        assertEquals("bundled\n", Files.readString(ConfigurationDirectory.getClasspathResource("bundled.txt")));
    }

    @Test
    void defaultsToUserHomeWhenCliHomeIsAFile() throws Exception {
        Path file = Files.createFile(tmp.resolve("not-a-dir"));
        String userHome = System.getProperty("user.home");
        // user.home is overridden, and restored in finally, so the fallback lands inside the
        // temporary directory.
        System.setProperty("user.home", tmp.toString());
        try {
            assertEquals(tmp.resolve(".moderne").resolve("cli"),
                    ConfigurationDirectory.getRootDir(Map.of("MODERNE_CLI_HOME", file.toString())));
        } finally {
            System.setProperty("user.home", userHome);
        }
    }
}
