// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the host's file snapshotting.
package org.gradle.internal.snapshot;

import java.io.IOException;
import java.nio.file.Path;

public interface SnapshottingService {
    /** The hash of the file's content, in hex. */
    String snapshotFor(Path file) throws IOException;
}
