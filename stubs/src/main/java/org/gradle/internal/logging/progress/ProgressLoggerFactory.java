// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the factory of progress loggers (nothing of it is called).
package org.gradle.internal.logging.progress;

public interface ProgressLoggerFactory {
}
