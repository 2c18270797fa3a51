// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a task.
package org.gradle.api;

import org.gradle.api.tasks.TaskOutputs;

public interface Task {
    boolean getDidWork();

    void setDidWork(boolean didWork);

    /** Each path is a Task or a provider of one; the finalizers run after this task, even when it fails. */
    Task finalizedBy(Object... paths);

    TaskOutputs getOutputs();

    void notCompatibleWithConfigurationCache(String reason);

    Task doLast(Action<? super Task> action);
}
