// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the tasks of a project.
package org.gradle.api.tasks;

import org.gradle.api.Action;
import org.gradle.api.Task;

public interface TaskContainer {
    /** The task is created and configured when it is first needed; a taken name fails. */
    <T extends Task> TaskProvider<T> register(String name, Class<T> type, Action<? super T> configurationAction);

    Task getByName(String name);
}
