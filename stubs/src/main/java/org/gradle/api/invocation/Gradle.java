// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a build invocation.
package org.gradle.api.invocation;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.execution.TaskExecutionGraph;

public interface Gradle {
    /** The running build tool's version, e.g. "8.5". */
    String getGradleVersion();

    /** The action runs on the root project once it exists. */
    void rootProject(Action<? super Project> action);

    TaskExecutionGraph getTaskGraph();
}
