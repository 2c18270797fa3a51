// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a collection of files below directories.
package org.gradle.api.file;

public interface FileTree extends FileCollection {
}
