/*
 * Builds a small repository in a temporary directory and checks which files BuildFilter accepts
 * under several FileInclusion patterns. The helper turns each accepted path into a sorted,
 * slash-separated path relative to the repository, so the expected lists compare the same on any
 * platform and in any walk order.
 */
package io.moderne.cli.build;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.dorlerio.polyglot.OmniParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildFilterTest {
    @TempDir
    Path repo;

    private List<String> accepted(FileInclusion inclusion) {
        return new BuildFilter().accepted(new OmniParser(), inclusion, repo).stream()
                .map(p -> repo.relativize(p).toString().replace('\\', '/'))
                .sorted()
                .collect(Collectors.toList());
    }

    @Test
    void inclusionPatternsAndSizeLimit() throws Exception {
        Files.createDirectories(repo.resolve("src/main/java"));
        Files.createDirectories(repo.resolve("docs"));
        Files.writeString(repo.resolve("src/main/java/A.java"), "class A {}");
        Files.writeString(repo.resolve("docs/readme.md"), "# doc");
        Files.writeString(repo.resolve("pom.xml"), "<project/>");
        // setLength makes a 10,000,000-byte file without writing its content; although big.java
        // matches "*.java", none of the expected lists holds it.
        try (RandomAccessFile big = new RandomAccessFile(repo.resolve("big.java").toFile(), "rw")) {
            big.setLength(10_000_000);
        }

        assertEquals(List.of("docs/readme.md", "pom.xml", "src/main/java/A.java"), accepted(FileInclusion.ALL));
        assertEquals(List.of("src/main/java/A.java"), accepted(new FileInclusion("*.java")));
        // Patterns are separated by newlines, and a file is expected to be kept when it matches
        // any one of them.
        assertEquals(List.of("docs/readme.md", "src/main/java/A.java"), accepted(new FileInclusion("*.java\ndocs/**")));
        // A leading "!" removes matches, so everything except docs/readme.md is expected.
        assertEquals(List.of("pom.xml", "src/main/java/A.java"), accepted(new FileInclusion("**/*\n!docs/**")));
    }
}
