// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a receiver of build operation events.
package org.gradle.internal.operations;

public interface BuildOperationListener {
    void progress(OperationIdentifier operationIdentifier, OperationProgressEvent progressEvent);
}
