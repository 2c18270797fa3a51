// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a project of the build.
package org.gradle.api;

public interface Project {
    String getPath();
}
