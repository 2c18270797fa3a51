// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: a build: its services, its root project, and the running of tasks with their finalizers.
package org.gradle.invocation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.gradle.StartParameter;
import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionGraph;
import org.gradle.api.internal.project.DefaultProject;
import org.gradle.api.internal.project.DefaultProjectRegistry;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.provider.Provider;
import org.gradle.internal.logging.progress.ProgressLoggerFactory;
import org.gradle.internal.operations.BuildOperationListenerManager;
import org.gradle.internal.scan.time.BuildScanClock;
import org.gradle.internal.service.DefaultServiceRegistry;

public class DefaultGradle implements Gradle {
    private final String gradleVersion;
    private final DefaultServiceRegistry services = new DefaultServiceRegistry(null);
    private final DefaultProjectRegistry<DefaultProject> projects = new DefaultProjectRegistry<>();
    private final List<Action<? super Project>> rootProjectActions = new CopyOnWriteArrayList<>();
    private final List<Action<TaskExecutionGraph>> whenReady = new CopyOnWriteArrayList<>();
    private final TaskExecutionGraph taskGraph = whenReady::add;
    private DefaultProject rootProject;

    public DefaultGradle(String gradleVersion, StartParameter startParameter) {
        this.gradleVersion = gradleVersion;
        services.add(Gradle.class, this)
            .add(StartParameter.class, startParameter)
            .add(DefaultProjectRegistry.class, projects)
            .add(BuildOperationListenerManager.class, new BuildOperationListenerManager())
            .add(BuildScanClock.class, System::currentTimeMillis)
            .add(ProgressLoggerFactory.class, new ProgressLoggerFactory() { });
    }

    @Override
    public String getGradleVersion() {
        return gradleVersion;
    }

    public DefaultServiceRegistry getServices() {
        return services;
    }

    @Override
    public void rootProject(Action<? super Project> action) {
        if (rootProject == null) {
            rootProjectActions.add(action);
        } else {
            action.execute(rootProject);
        }
    }

    @Override
    public TaskExecutionGraph getTaskGraph() {
        return taskGraph;
    }

    /** Creates the root project ":" once the settings are done and runs the actions waiting for it. */
    public DefaultProject createRootProject() {
        rootProject = new DefaultProject(":", services);
        projects.addProject(rootProject);
        rootProjectActions.forEach(action -> action.execute(rootProject));
        return rootProject;
    }

    /** Makes the graph (the tasks and their finalizers), then runs the tasks in order, each followed by its finalizers (also when it fails), each task at most once. */
    public void run(Task... tasks) {
        // Only finalizers are followed when building the graph, so a task's dependencies are never
        // run here, unlike Gradle, which runs them first.
        Set<Task> graph = new HashSet<>();
        for (Task task : tasks) {
            addToGraph(task, graph);
        }
        whenReady.forEach(action -> action.execute(taskGraph));
        Set<Task> executed = new HashSet<>();
        for (Task task : tasks) {
            execute(task, executed);
        }
    }

    private void execute(Task task, Set<Task> executed) {
        if (!executed.add(task)) {
            return;
        }
        DefaultTask defaultTask = (DefaultTask) task;
        try {
            defaultTask.execute();
        } finally {
            // Each finalizer runs right after its task, before the next requested task. Gradle
            // only orders a finalizer somewhere after the task it finalizes, so other tasks may
            // run in between.
            for (Object finalizer : defaultTask.getFinalizedBy()) {
                execute(task(finalizer), executed);
            }
        }
    }

    private static void addToGraph(Task task, Set<Task> graph) {
        if (graph.add(task)) {
            ((DefaultTask) task).getFinalizedBy().forEach(finalizer -> addToGraph(task(finalizer), graph));
        }
    }

    private static Task task(Object finalizer) {
        return finalizer instanceof Provider ? (Task) ((Provider<?>) finalizer).get() : (Task) finalizer;
    }
}
