/*
 * Deletes a file or a directory tree depth-first, with each directory's entries removed before the
 * directory and no symbolic link followed. The public method uses Files.delete, and the
 * package-private overload takes any PathDeleter. A RecursiveDeleter walks the tree and keeps
 * going past IOExceptions while it collects them. Its close(), run by try-with-resources, then
 * throws a single UncheckedIOException for the whole call.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.files;

import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

public class FileDeleter {
    public static void deleteRecursively(Path path) {
        deleteRecursively(path, Files::delete);
    }

    static void deleteRecursively(Path path, PathDeleter deleter) {
        // close() runs after deleteAll returns, so every path that can be deleted is gone before
        // any collected failure is thrown.
        try (RecursiveDeleter recursiveDeleter = new RecursiveDeleter(path, deleter)) {
            recursiveDeleter.deleteAll();
        }
    }

    private static class RecursiveDeleter implements AutoCloseable {
        private final Path root;
        private final PathDeleter deleter;

        @Nullable
        private UncheckedIOException failure;

        @Nullable
        private Path lastFailedPath;

        RecursiveDeleter(Path root, PathDeleter deleter) {
            this.root = root;
            this.deleter = deleter;
        }

        public void deleteAll() {
            deleteTree(root);
        }

        private void deleteTree(Path path) {
            try {
                // With NOFOLLOW_LINKS a link to a directory is not treated as a directory, so the
                // link itself is deleted and its target's contents are left alone.
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                        for (Path child : stream) {
                            deleteTree(child);
                        }
                    }
                }
                // Runs after the loop over the children. With Files.delete, a directory whose
                // child failed is still non-empty, so it fails here as well.
                deleter.delete(path);
            } catch (IOException e) {
                recordFailure(path, e);
            }
        }

        private void recordFailure(Path path, IOException pathFailure) {
            addFailure(path, pathFailure);
            // This is set even when addFailure drops the failure, so skipping moves up the tree.
            // If /r/a/b fails, /r/a is skipped as its parent and becomes lastFailedPath, and then
            // /r is skipped in turn.
            lastFailedPath = path;
        }

        private void addFailure(Path path, IOException pathFailure) {
            // A directory fails when one of its children could not be deleted; only the child's failure is reported.
            if (lastFailedPath != null && lastFailedPath.getParent().equals(path)) {
                return;
            }

            // The first failure that is kept becomes the cause of an exception naming the root,
            // and later ones are attached to it as suppressed exceptions.
            if (failure == null) {
                failure = new UncheckedIOException("Failed to delete recursively: " + root, pathFailure);
            } else {
                failure.addSuppressed(pathFailure);
            }
        }

        @Override
        public void close() {
            if (failure != null) {
                throw failure;
            }
        }
    }

    @FunctionalInterface
    interface PathDeleter {
        void delete(Path path) throws IOException;
    }
}
