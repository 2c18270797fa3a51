// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: a file collection that sources are added to.
package org.gradle.api.internal.file;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.FileCollection;
import org.gradle.api.provider.Provider;

public class DefaultConfigurableFileCollection implements ConfigurableFileCollection {
    private final List<Object> sources = new ArrayList<>();

    @Override
    public ConfigurableFileCollection from(Object... paths) {
        sources.addAll(List.of(paths));
        return this;
    }

    @Override
    public Set<File> getFiles() {
        Set<File> files = new LinkedHashSet<>();
        sources.forEach(source -> resolve(source, files));
        return files;
    }

    private static void resolve(Object source, Set<File> files) {
        if (source instanceof Provider) {
            Object value = ((Provider<?>) source).getOrNull();
            if (value != null) {
                resolve(value, files);
            }
        } else if (source instanceof FileCollection) {
            files.addAll(((FileCollection) source).getFiles());
        } else if (source instanceof Iterable) {
            ((Iterable<?>) source).forEach(each -> resolve(each, files));
        } else if (source instanceof File) {
            files.add((File) source);
        } else if (source instanceof Path) {
            files.add(((Path) source).toFile());
        } else {
            // Any other value becomes a File of its string, so a relative path is taken against
            // the working directory, not against the project directory as in Gradle.
            files.add(new File(source.toString()));
        }
    }
}
