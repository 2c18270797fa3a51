// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a plugin applied to a target.
package org.gradle.api;

public interface Plugin<T> {
    void apply(T target);
}
