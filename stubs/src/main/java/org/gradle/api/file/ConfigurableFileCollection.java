// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a file collection that sources are added to.
package org.gradle.api.file;

public interface ConfigurableFileCollection extends FileCollection {
    /** Each path is a File, a String, a FileCollection, a Provider or an Iterable of these, resolved when the files are asked for. */
    ConfigurableFileCollection from(Object... paths);
}
