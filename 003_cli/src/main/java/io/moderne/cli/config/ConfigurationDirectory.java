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

public class ConfigurationDirectory {

    private static Path rootDir;

    /**
     * Creates the directory on first use; failure becomes a CommandException.
     */
    public static Path dotModerne() {
        Path dotModerne = getRootDir();
        if (!Files.exists(dotModerne)) {
            try {
                Files.createDirectories(dotModerne);
            } catch (IOException e) {
                throw new CommandException("Unable to create CLI configuration directory " + dotModerne, e);
            }
        }
        return dotModerne;
    }

    public static Path getRootDir() {
        return getRootDir(System.getenv());
    }

    static Path getRootDir(Map<String, String> env) {
        // Resolved once and cached for the process, so later environment changes have no effect.
        if (rootDir == null) {
            String cliHomePathname = env.get("MODERNE_CLI_HOME");
            if (cliHomePathname != null) {
                Path cliHomePath = Paths.get(cliHomePathname);
                // A MODERNE_CLI_HOME naming an existing regular file is ignored and the default
                // under the user home is used.
                if (!Files.exists(cliHomePath) || Files.isDirectory(cliHomePath)) {
                    rootDir = cliHomePath.toAbsolutePath();
                }
            }
        }

        if (rootDir == null) {
            // Defaults to ~/.moderne/cli.
            rootDir = Paths.get(System.getProperty("user.home"), ".moderne", "cli");
        }

        return rootDir;
    }

    /**
     * Fails with a NullPointerException when the resource is not on the classpath.
     */
    public static Path getClasspathResource(String resourceName) {
        return getResource(
                Objects.requireNonNull(ConfigurationDirectory.class.getResourceAsStream("/" + resourceName)),
                resourceName);
    }

    private static Path getResource(InputStream resourceStream, String resourceName) {
        Path resourcePath = dotModerne().resolve(resourceName);
        try {
            Files.createDirectories(resourcePath.getParent());
            // The resource is copied out on every call, overwriting the previous copy.
            Files.copy(resourceStream, resourcePath, StandardCopyOption.REPLACE_EXISTING);
            return resourcePath;
        } catch (FileAlreadyExistsException e) {
            return resourcePath;
        } catch (IOException e) {
            // On Windows an existing file may be reported as access denied
            if (e instanceof AccessDeniedException && OperatingSystem.isWindows()) {
                return resourcePath;
            }
            // The file is held by another process, so it already exists
            else if (e instanceof FileSystemException && e.getMessage().contains("being used by another process")) {
                return resourcePath;
            } else {
                throw new UncheckedIOException(e);
            }
        }
    }

    @SuppressWarnings("unused")
    public static void setRootDir(Path rootDir) {
        ConfigurationDirectory.rootDir = rootDir;
    }
}
