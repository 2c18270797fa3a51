// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a registered, lazily created task.
package org.gradle.api.tasks;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.provider.Provider;

public interface TaskProvider<T extends Task> extends Provider<T> {
    /** Runs the action on the task when it is created, or now if it already is. */
    void configure(Action<? super T> action);

    String getName();
}
