// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: the base class of tasks, run as the host runs them.
package org.gradle.api;

import com.torronix.nullability.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.FileCollection;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.file.DefaultConfigurableFileCollection;
import org.gradle.api.internal.project.taskfactory.TaskIdentity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.internal.service.ServiceRegistry;

public class DefaultTask implements TaskInternal {
    /** Set by the host's task container while it creates a task: its identity and its project's services. */
    public static final ThreadLocal<Object[]> CREATING = new ThreadLocal<>();

    private final TaskIdentity<?> identity;
    private final ServiceRegistry services;
    private final List<Object> finalizedBy = new ArrayList<>();
    private final List<Action<? super Task>> actions = new ArrayList<>();
    private final ConfigurableFileCollection outputFiles = new DefaultConfigurableFileCollection();
    private boolean didWork;
    @Nullable
    private String notCompatibleWithConfigurationCache;

    public DefaultTask() {
        Object[] creating = Objects.requireNonNull(CREATING.get(), "A task is created by its project's task container");
        this.identity = (TaskIdentity<?>) creating[0];
        this.services = (ServiceRegistry) creating[1];
    }

    @Override
    public TaskIdentity<?> getTaskIdentity() {
        return identity;
    }

    public ServiceRegistry getServices() {
        return services;
    }

    @Override
    public boolean getDidWork() {
        return didWork;
    }

    @Override
    public void setDidWork(boolean didWork) {
        this.didWork = didWork;
    }

    /**
     * This stub only records the given paths, and its execute never runs them, unlike Gradle,
     * which adds them to the task graph as finalizers.
     */
    @Override
    public Task finalizedBy(Object... paths) {
        finalizedBy.addAll(List.of(paths));
        return this;
    }

    public List<Object> getFinalizedBy() {
        return finalizedBy;
    }

    @Override
    public TaskOutputs getOutputs() {
        return new TaskOutputs() {
            @Override
            public FileCollection getFiles() {
                return outputFiles;
            }

            @Override
            public TaskOutputs dir(Object path) {
                outputFiles.from(path);
                return this;
            }
        };
    }

    @Override
    public void notCompatibleWithConfigurationCache(String reason) {
        this.notCompatibleWithConfigurationCache = reason;
    }

    @Override
    public Task doLast(Action<? super Task> action) {
        actions.add(action);
        return this;
    }

    /** Runs the task as the host does: it did work unless an action says otherwise; its @TaskAction methods, then the doLast actions. */
    public void execute() {
        didWork = true;
        for (Class<?> type = getClass(); type != DefaultTask.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.isAnnotationPresent(TaskAction.class)) {
                    try {
                        method.setAccessible(true);
                        method.invoke(this);
                    } catch (InvocationTargetException e) {
                        // A failing action's own exception escapes here unwrapped, unlike Gradle,
                        // which reports it wrapped in a TaskExecutionException.
                        throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        actions.forEach(action -> action.execute(this));
    }
}
