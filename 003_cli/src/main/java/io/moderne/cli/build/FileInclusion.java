package io.moderne.cli.build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import lombok.Getter;

import org.dorlerio.PathUtils;
import org.dorlerio.jgit.ignore.IgnoreNode;

/**
 * Decides which files of a repository are included, using gitignore-style patterns.
 */
public class FileInclusion {
    public static final FileInclusion ALL = new FileInclusion("**/*");

    @Getter
    private final String pattern;

    private final boolean allIncluded;
    private final IgnoreNode ignoreNode;

    public FileInclusion(String pattern) {
        this.pattern = pattern;
        this.allIncluded = "**/*".equals(pattern.trim());
        this.ignoreNode = new IgnoreNode();

        if (!allIncluded) {
            try {
                this.ignoreNode.parse(new ByteArrayInputStream(pattern.getBytes()));
            } catch (IOException e) {
                // This should never happen.
                throw new UncheckedIOException(e);
            }
        }
    }

    public boolean isIncluded(Path path) {
        if (allIncluded) {
            return true;
        }

        // Backslashes become forward slashes so patterns match either separator style, and the
        // directory flag lets directory-only patterns apply.
        Boolean result = ignoreNode.checkIgnored(PathUtils.separatorsToUnix(path.toString()), path.toFile().isDirectory());
        // A null result (no rule matched) and FALSE both mean excluded.
        return Boolean.TRUE.equals(result);
    }
}
