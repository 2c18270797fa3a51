// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the build's build operation listeners.
package org.gradle.internal.operations;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BuildOperationListenerManager {
    private final List<BuildOperationListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(BuildOperationListener listener) {
        listeners.add(listener);
    }

    /** Passes each event to the listeners added by then, including those added after this call. */
    public BuildOperationListener getBroadcaster() {
        return (id, event) -> listeners.forEach(listener -> listener.progress(id, event));
    }
}
