/*
 * Narrows a parser's accepted paths under a root directory to files smaller than ten million bytes
 * whose path, taken relative to the root, the inclusion patterns match.
 */
package io.moderne.cli.build;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;

import org.dorlerio.polyglot.OmniParser;

@NoArgsConstructor
public class BuildFilter implements Predicate<Path> {
    // Omits large files, which are probably not source files.
    @Override
    public boolean test(Path path) {
        return path.toFile().length() < 10_000_000;
    }

    /**
     * Patterns are matched against paths relative to rootDir, not absolute ones.
     */
    public List<Path> accepted(OmniParser parser, FileInclusion inclusion, Path rootDir) {
        return parser.acceptedPaths(rootDir)
                .stream()
                .filter(this)
                .filter(path -> inclusion.isIncluded(rootDir.relativize(path)))
                .collect(Collectors.toList());
    }
}
