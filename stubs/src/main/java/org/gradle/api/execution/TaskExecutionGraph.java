// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the graph of the tasks to run.
package org.gradle.api.execution;

import org.gradle.api.Action;

public interface TaskExecutionGraph {
    /** The action runs once the graph is ready, before any task runs. */
    void whenReady(Action<TaskExecutionGraph> action);
}
