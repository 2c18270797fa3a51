/*
 * Gradle task that finalizes a test task: it collects the XML files found among that task's
 * outputs and broadcasts one JUnitXmlReportEvent per file as a progress event of the current build
 * operation. register creates the importer, named after the test task, and makes the test task
 * finalized by it. The reference task is held in a transient Property, and its build path and task
 * path are kept as String properties derived from it. When that Property is absent,
 * findReferenceTask resolves the task again from those strings through the project registry. Each
 * event carries the parser dialect and the task identity that the reports are attributed to.
 */
package com.torronix.enterprise.gradleplugin.test;

import com.torronix.enterprise.a.Checks;
import com.torronix.enterprise.version.a.BuildToolVersions;
import com.torronix.enterprise.version.buildagent.BuildAgentToolVersion;
import com.torronix.junit.xml.streaming.parser.XmlParserDialect;
import com.torronix.nullability.Nullable;
import com.torronix.obfuscation.Keep;
import com.torronix.obfuscation.KeepMethods;
import com.torronix.obfuscation.KeepName;
import com.torronix.scan.plugin.internal.BuildScanSupport;
import com.torronix.scan.plugin.internal.c.x.JUnitXmlReportEvent;

import java.io.File;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Task;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.DefaultProjectRegistry;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectRegistry;
import org.gradle.api.internal.project.taskfactory.TaskIdentity;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.internal.operations.BuildOperationListener;
import org.gradle.internal.operations.BuildOperationListenerManager;
import org.gradle.internal.operations.CurrentBuildOperationRef;
import org.gradle.internal.operations.OperationProgressEvent;
import org.gradle.internal.scan.time.BuildScanClock;
import org.gradle.util.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
@KeepName
@KeepMethods
public abstract class ImportJUnitXmlReports extends DefaultTask {

    /**
     * Appended to the test task's name, so a task named "test" gets an importer named
     * "testImportJUnitXmlReports".
     */
    private static final String TASK_NAME_SUFFIX = "ImportJUnitXmlReports";

    protected static final Logger LOGGER = LoggerFactory.getLogger(ImportJUnitXmlReports.class);

    /**
     * The listener broadcaster is fetched once here, and emitEvent sends every progress event
     * through it.
     */
    private final BuildOperationListener eventEmitter;
    private final BuildScanClock clock;

    @Nullable("when loaded from configuration cache")
    private final transient Property<Task> referenceTask;

    @Inject
    public ImportJUnitXmlReports(BuildOperationListenerManager listenerManager, BuildScanClock clock, ObjectFactory objects, Gradle gradle) {
        this.eventEmitter = listenerManager.getBroadcaster();
        this.clock = clock;
        this.referenceTask = objects.property(Task.class);
        // These are conventions derived from the reference task, so they follow whichever task is
        // set later unless a value is set on them directly. They keep the paths available as plain
        // strings when the task object itself is not.
        getReferenceTaskBuildPath().convention(referenceTask.map(t -> getBuildPath((TaskInternal) t)));
        getReferenceTaskTaskPath().convention(referenceTask.map(t -> getTaskPath((TaskInternal) t)));

        BuildAgentToolVersion gradleVersion = BuildScanSupport.buildToolVersion(gradle);
        // The cross-build check is registered only when the version check on 7.4 passes. It runs
        // once the task graph is ready, after the reference task has been set.
        if (gradleVersion.isAtLeast(BuildToolVersions.VERSION_7_4)) {
            // Runs once the task graph is ready, so it sees the reference task set during
            // configuration. A differing build path marks this task as incompatible with the
            // configuration cache instead of failing the build.
            gradle.getTaskGraph().whenReady(graph -> {
                if (!isPartOfSameBuildAsReferenceTask()) {
                    notCompatibleWithConfigurationCache("Referencing tasks across included builds is not supported");
                }
            });
        }
    }

    @Input
    public abstract Property<JUnitXmlDialect> getDialect();

    @Internal
    public abstract ConfigurableFileCollection getReports();

    @Internal
    @Nullable
    public Property<Task> getReferenceTask() {
        return referenceTask;
    }

    @Internal
    public abstract Property<String> getReferenceTaskBuildPath();

    @Internal
    public abstract Property<String> getReferenceTaskTaskPath();

    @TaskAction
    void importReports() {
        // With a reference task, its "didWork" state is copied and its task identity is reported.
        // Without one, the importer's own task identity is used.
        Task referenceTask = findReferenceTask();
        // If the test task did no work, the importer also reports no work and emits nothing.
        if (referenceTask != null && !referenceTask.getDidWork()) {
            setDidWork(false);
        } else {
            TaskIdentity<?> buildOperationIdentifier = ((referenceTask == null) ? this : (TaskInternal) referenceTask).getTaskIdentity();
            // Because reports come from the output file tree, directories expand into their files.
            // Only existing files ending in ".xml" remain, for example "TEST-FooTest.xml" is kept
            // and "output.bin" is dropped.
            Set<File> reportFiles = getReports()
                .filter(File::exists)
                .filter(file -> file.getName().endsWith(".xml"))
                .getFiles();
            // An empty set only logs a warning and does not fail the task.
            if (reportFiles.isEmpty()) {
                LOGGER.warn("No JUnit XML reports found in any of the declared inputs!");
            } else {
                // get() throws if no dialect was set; register always sets one.
                XmlParserDialect parserDialect = getDialect().get().toParserDialect();
                // Each event uses the absolute file and the same identity and dialect.
                reportFiles.stream()
                    .map(file -> new ReportEvent(file.getAbsoluteFile(), buildOperationIdentifier, parserDialect))
                    .forEach(this::emitEvent);
            }
        }
    }

    @Nullable
    private Task findReferenceTask() {
        // The Property is null here, so the task is looked up from the stored path strings
        // instead.
        if (referenceTask == null) {
            String referenceBuildPath = getReferenceTaskBuildPath().getOrNull();
            String referenceTaskName = getReferenceTaskTaskPath().getOrNull();
            // Both strings are required; if either is missing, the task is treated as having no
            // reference task.
            if (referenceBuildPath == null || referenceTaskName == null) {
                return null;
            }
            if (isPartOfSameBuildAsReferenceTask()) {
                // Resolve the reference task by its path when the task instance is not available
                Path referenceTaskPath = Path.path(referenceTaskName);
                // Example: the path ":app:test" splits into parent ":app", which selects the
                // project, and name "test", which selects the task in that project's
                // TaskContainer. A missing project or a path without a parent fails in
                // requireNonNull.
                TaskContainer tasks = Objects.requireNonNull(getProjectRegistry().getProject(Objects.requireNonNull(referenceTaskPath.getParent()).getPath()))
                    .getServices().get(TaskContainer.class);
                return tasks.getByName(Objects.requireNonNull(referenceTaskPath.getName()));
            }
            // Reached only when the reference task's build path differs from this task's build
            // path.
            throw new InvalidUserDataException("Referencing tasks across included builds is not supported when using the configuration cache: " + referenceTaskName + " in " + referenceBuildPath);
        }
        return referenceTask.getOrNull();
    }

    /**
     * No recorded build path counts as the same build, which keeps the graph check and the lookup
     * above from rejecting a task that has no reference.
     */
    private boolean isPartOfSameBuildAsReferenceTask() {
        String referenceBuildPath = getReferenceTaskBuildPath().getOrNull();
        return referenceBuildPath == null || getBuildPath(this).equals(referenceBuildPath);
    }

    @SuppressWarnings("unchecked")
    private ProjectRegistry<ProjectInternal> getProjectRegistry() {
        return (ProjectRegistry<ProjectInternal>) getServices().get(DefaultProjectRegistry.class);
    }

    /**
     * Each event is attached to the id of the current build operation, checked through
     * Checks.notNull, and stamped with the build scan clock's current time.
     */
    private void emitEvent(JUnitXmlReportEvent event) {
        eventEmitter.progress(Checks.notNull(CurrentBuildOperationRef.instance().getId(), () -> "operationIdentifier is null"), new OperationProgressEvent(clock.getCurrentTime(), event));
    }

    /**
     * Registration is lazy, and finalizedBy makes the importer run after the test task, including
     * when the test task fails.
     */
    public static TaskProvider<ImportJUnitXmlReports> register(TaskContainer tasks, TaskProvider<?> testTask, JUnitXmlDialect dialect) {
        TaskProvider<ImportJUnitXmlReports> finalizerTask = registerFinalizerTask(tasks, testTask, dialect);
        testTask.configure(t -> t.finalizedBy(finalizerTask));
        return finalizerTask;
    }

    private static TaskProvider<ImportJUnitXmlReports> registerFinalizerTask(TaskContainer tasks, TaskProvider<?> testTask, JUnitXmlDialect dialect) {
        // The configuration action sets the dialect, the reference task and a lazy mapping to the
        // test task's output file tree, so the outputs are read only when the reports are
        // resolved.
        return tasks.register(testTask.getName() + TASK_NAME_SUFFIX, ImportJUnitXmlReports.class, reports -> {
            reports.getDialect().set(dialect);
            Objects.requireNonNull(reports.getReferenceTask()).set(testTask);
            reports.getReports().from(testTask.map(task -> task.getOutputs().getFiles().getAsFileTree()));
        });
    }

    /**
     * Stores the identity's projectPath value, which findReferenceTask later splits into a project
     * path and a task name.
     */
    private static String getTaskPath(TaskInternal task) {
        return task.getTaskIdentity().projectPath.getPath();
    }

    private static String getBuildPath(TaskInternal task) {
        return task.getTaskIdentity().buildPath.getPath();
    }

    /**
     * Immutable carrier that hands the file, identity and dialect to listeners through the
     * JUnitXmlReportEvent interface.
     */
    private static class ReportEvent implements JUnitXmlReportEvent {
        private final File xmlFile;
        private final TaskIdentity<?> taskIdentity;
        private final XmlParserDialect parserDialect;

        private ReportEvent(File xmlFile, TaskIdentity<?> taskIdentity, XmlParserDialect parserDialect) {
            this.xmlFile = xmlFile;
            this.taskIdentity = taskIdentity;
            this.parserDialect = parserDialect;
        }

        @Override
        public File getFile() {
            return xmlFile;
        }

        @Override
        public TaskIdentity<?> getTaskIdentity() {
            return taskIdentity;
        }

        @Override
        public XmlParserDialect getDialect() {
            return parserDialect;
        }
    }
}
