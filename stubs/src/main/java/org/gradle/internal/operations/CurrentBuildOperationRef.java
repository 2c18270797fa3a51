// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the build operation running on the current thread.
package org.gradle.internal.operations;

import com.torronix.nullability.Nullable;

public final class CurrentBuildOperationRef {
    private static final CurrentBuildOperationRef INSTANCE = new CurrentBuildOperationRef();

    private final ThreadLocal<OperationIdentifier> current = new ThreadLocal<>();

    public static CurrentBuildOperationRef instance() {
        return INSTANCE;
    }

    @Nullable
    public OperationIdentifier getId() {
        return current.get();
    }

    /** null: no operation runs on this thread. */
    public void set(@Nullable OperationIdentifier id) {
        current.set(id);
    }
}
