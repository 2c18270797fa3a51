// Stand-in for the org.dorlerio library (maker's own, not fetched): of the parser of many
// languages, only the walk that finds the files it would take.
package org.dorlerio.polyglot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

public class OmniParser {
    /**
     * Every regular file under the path, skipping hidden directories such as .git.
     */
    public List<Path> acceptedPaths(Path searchDir) {
        List<Path> accepted = new ArrayList<>();
        try {
            Files.walkFileTree(searchDir, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    return !dir.equals(searchDir) && dir.getFileName().toString().startsWith(".") ?
                            FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        accepted.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return accepted;
    }
}
