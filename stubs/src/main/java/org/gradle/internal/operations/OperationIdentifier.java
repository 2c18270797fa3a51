// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the id of a build operation.
package org.gradle.internal.operations;

public final class OperationIdentifier {
    private final long id;

    public OperationIdentifier(long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
