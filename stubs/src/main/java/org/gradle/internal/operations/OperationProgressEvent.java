// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a progress event of a build operation.
package org.gradle.internal.operations;

public final class OperationProgressEvent {
    private final long time;
    private final Object details;

    public OperationProgressEvent(long time, Object details) {
        this.time = time;
        this.details = details;
    }

    public Object getDetails() {
        return details;
    }
}
