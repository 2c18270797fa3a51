// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a lazily resolved set of files.
package org.gradle.api.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.specs.Spec;

public interface FileCollection {
    Set<File> getFiles();

    /** A live view: the spec is applied each time the files are asked for. */
    default FileCollection filter(Spec<? super File> spec) {
        return () -> getFiles().stream().filter(spec::isSatisfiedBy).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** A live view of the files, with each directory replaced by the files below it. */
    default FileTree getAsFileTree() {
        return () -> getFiles().stream().flatMap(file -> {
            if (!file.isDirectory()) {
                return file.exists() ? Stream.of(file) : Stream.empty();
            }
            try (Stream<Path> walk = Files.walk(file.toPath())) {
                return walk.filter(Files::isRegularFile).map(Path::toFile).sorted().collect(Collectors.toList()).stream();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
