// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a value mapping.
package org.gradle.api;

public interface Transformer<OUT, IN> {
    OUT transform(IN in);
}
