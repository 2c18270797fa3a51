package com.torronix.enterprise.testdistribution.launcher.javaexec;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An ordered list of class path (or module path) entries.
 */
public final class Classpath {
    private final List<Path> entries;

    private Classpath(List<Path> entries) {
        // Copies the caller's list, so later changes to it do not reach this class path. Order and
        // duplicates are kept as given.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public static Classpath of(List<Path> entries) {
        return new Classpath(entries);
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /**
     * This class path followed by the entries of the other one that it does not hold yet.
     */
    public Classpath plus(Classpath other) {
        List<Path> joined = new ArrayList<>(entries);
        // The check runs against the growing list, so an entry repeated in other is added once.
        // Example: [a, b] plus [b, c, c] gives [a, b, c].
        other.entries.stream().filter(entry -> !joined.contains(entry)).forEach(joined::add);
        return new Classpath(joined);
    }

    /**
     * The entries joined with the platform's path separator, as the java command takes them.
     */
    public String asPathString() {
        // An empty class path gives the empty string.
        return entries.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    }
}
