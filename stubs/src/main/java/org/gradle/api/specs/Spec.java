// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a predicate.
package org.gradle.api.specs;

public interface Spec<T> {
    boolean isSatisfiedBy(T element);
}
