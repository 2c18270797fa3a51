// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the identity of a task.
package org.gradle.api.internal.project.taskfactory;

import org.gradle.api.Task;
import org.gradle.util.Path;

public final class TaskIdentity<T extends Task> {
    /** The path of the build the task belongs to, ":" for the root build. */
    public final Path buildPath;
    /** The task's own path, e.g. ":app:test". */
    public final Path projectPath;

    public TaskIdentity(Path buildPath, Path projectPath) {
        this.buildPath = buildPath;
        this.projectPath = projectPath;
    }
}
