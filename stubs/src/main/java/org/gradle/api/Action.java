// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): an action run on an object.
package org.gradle.api;

public interface Action<T> {
    void execute(T t);
}
