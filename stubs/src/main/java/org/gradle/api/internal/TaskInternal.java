// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the host's view of a task.
package org.gradle.api.internal;

import org.gradle.api.Task;
import org.gradle.api.internal.project.taskfactory.TaskIdentity;

public interface TaskInternal extends Task {
    TaskIdentity<?> getTaskIdentity();
}
