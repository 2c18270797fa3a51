/*
 * Locates the CLI's configuration root, creates directories under it on demand and copies
 * classpath resources into it. The root is resolved once and cached in a static field, from
 * MODERNE_CLI_HOME when that path is usable and otherwise from the user's home, unless setRootDir
 * has already fixed it. Every later path is built from that cached value, so changing the
 * environment after the first lookup has no effect.
 */
package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

public class ConfigurationDirectory {

    private static @Nullable Path rootDir;

    /**
     * Resolves each segment in order under the root and creates the whole chain if it is missing;
     * with no arguments the root itself is created and returned. A failure to create it becomes a
     * CommandException.
     */
    public static Path dotModerne(String... other) {
        Path dotModerne = getRootDir();
        for (String p : other) {
            dotModerne = dotModerne.resolve(p);
        }

        if (!Files.exists(dotModerne)) {
            try {
                Files.createDirectories(dotModerne);
            } catch (IOException e) {
                throw new CommandException("Unable to create CLI configuration directory " + dotModerne,
                        e);
            }
        }

        return dotModerne;
    }

    public static Path getRootDir() {
        return getRootDir(System.getenv());
    }

    public static void setRootDir(Path rootDir) {
        ConfigurationDirectory.rootDir = rootDir;
    }

    @VisibleForTesting
    public static Path getRootDir(Map<String, String> env) {
        if (rootDir == null) {
            String cliHomePathname = env.get("MODERNE_CLI_HOME");
            if (cliHomePathname != null) {
                Path cliHomePath = Paths.get(cliHomePathname);
                // A path that does not exist yet, or that is a directory, is accepted; one that
                // names an existing regular file is ignored, and the home default applies instead.
                if (!Files.exists(cliHomePath) || Files.isDirectory(cliHomePath)) {
                    rootDir = cliHomePath.toAbsolutePath();
                }
            }
        }
        if (rootDir == null) {
            rootDir = Paths.get(System.getProperty("user.home"), ".moderne", "cli");
        }
        return rootDir;
    }

    public static Path getClasspathResource(String resourceName) {
        // A missing resource fails here with a NullPointerException before anything is written.
        InputStream resourceStream = Objects.requireNonNull(ConfigurationDirectory.class.getResourceAsStream("/" + resourceName));
        return getResource(resourceStream, resourceName);
    }

    private static Path getResource(InputStream resourceStream, String resourceName) {
        Path resourcePath = dotModerne().resolve(resourceName);
        try (resourceStream) {
            // Parent directories are created so that nested resource names such as a/b.txt can be
            // copied, and any earlier copy is overwritten so the file follows the classpath
            // version.
            Files.createDirectories(resourcePath.getParent());
            Files.copy(resourceStream, resourcePath, StandardCopyOption.REPLACE_EXISTING);
            return resourcePath;
        } catch (FileAlreadyExistsException ignored) {
            // The file is already in place, so it can be used as is.
            return resourcePath;
        } catch (IOException e) {
            // An access-denied error on Windows, or a file locked by another process,
            // leaves the existing file in place, which is then used as is.
            if (!(e instanceof AccessDeniedException) || !OperatingSystem.isWindows()) {
                if (!(e instanceof FileSystemException) || !e.getMessage().contains("being used by another process")) {
                    throw new UncheckedIOException(e);
                }
            }
            return resourcePath;
        }
    }
}
