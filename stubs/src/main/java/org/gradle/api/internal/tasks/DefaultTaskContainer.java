// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: a project's task container; it creates each task lazily, an abstract type as a generated subclass with managed properties, and injects its @Inject constructor's services.
package org.gradle.api.internal.tasks;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.dynamic.scaffold.subclass.ConstructorStrategy;
import net.bytebuddy.implementation.InvocationHandlerAdapter;
import net.bytebuddy.matcher.ElementMatchers;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.InvalidUserDataException;
import org.gradle.api.Task;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.internal.file.DefaultConfigurableFileCollection;
import org.gradle.api.internal.project.taskfactory.TaskIdentity;
import org.gradle.api.internal.provider.DefaultProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.internal.service.ServiceRegistry;
import org.gradle.util.Path;

public class DefaultTaskContainer implements TaskContainer {
    private static final Map<Class<?>, Class<?>> GENERATED = new ConcurrentHashMap<>();
    private static final Map<Object, Map<String, Object>> MANAGED = Collections.synchronizedMap(new WeakHashMap<>());
    /** Each abstract getter of a generated task answers its own Property or ConfigurableFileCollection, made on first call. */
    private static final InvocationHandler MANAGED_PROPERTIES = (task, method, args) ->
        MANAGED.computeIfAbsent(task, t -> new HashMap<>()).computeIfAbsent(method.getName(), name -> {
            if (method.getReturnType() == Property.class) {
                return new DefaultProperty<>();
            } else if (method.getReturnType() == ConfigurableFileCollection.class) {
                return new DefaultConfigurableFileCollection();
            }
            // Only these two return types are managed here; Gradle also manages others, such as
            // ListProperty, MapProperty and DirectoryProperty.
            throw new UnsupportedOperationException("Cannot manage " + method);
        });

    private final String projectPath;
    private final ServiceRegistry services;
    private final Map<String, Registered<?>> tasks = new LinkedHashMap<>();

    public DefaultTaskContainer(String projectPath, ServiceRegistry services) {
        this.projectPath = projectPath;
        this.services = services;
    }

    @Override
    public synchronized <T extends Task> TaskProvider<T> register(String name, Class<T> type, Action<? super T> configurationAction) {
        if (tasks.containsKey(name)) {
            throw new InvalidUserDataException("Cannot add task '" + name + "' as a task with that name already exists.");
        }
        Registered<T> registered = new Registered<>(name, type);
        registered.configure(configurationAction);
        tasks.put(name, registered);
        return registered;
    }

    @Override
    public synchronized Task getByName(String name) {
        Registered<?> registered = tasks.get(name);
        if (registered == null) {
            throw new InvalidUserDataException("Task with name '" + name + "' not found in project '" + projectPath + "'.");
        }
        return registered.get();
    }

    private <T extends Task> T create(String name, Class<T> type) {
        // Only abstract types get a generated subclass here; Gradle decorates every task type,
        // abstract or not.
        Class<?> implementation = Modifier.isAbstract(type.getModifiers()) ? GENERATED.computeIfAbsent(type, DefaultTaskContainer::generate) : type;
        Constructor<?> declared = Arrays.stream(type.getConstructors()).filter(c -> c.isAnnotationPresent(Inject.class)).findFirst().orElse(null);
        Class<?>[] parameterTypes = declared == null ? new Class<?>[0] : declared.getParameterTypes();
        Path taskPath = Path.path((projectPath.equals(":") ? ":" : projectPath + ":") + name);
        DefaultTask.CREATING.set(new Object[]{new TaskIdentity<T>(Path.ROOT, taskPath), services});
        try {
            Constructor<?> constructor = implementation.getConstructor(parameterTypes);
            return type.cast(constructor.newInstance(Arrays.stream(parameterTypes).map(services::get).toArray()));
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        } finally {
            DefaultTask.CREATING.remove();
        }
    }

    private static Class<?> generate(Class<?> type) {
        return new ByteBuddy()
            .subclass(type, ConstructorStrategy.Default.IMITATE_SUPER_CLASS_PUBLIC)
            .name(type.getName() + "_Decorated")
            .method(ElementMatchers.isAbstract())
            .intercept(InvocationHandlerAdapter.of(MANAGED_PROPERTIES))
            .make()
            .load(type.getClassLoader())
            .getLoaded();
    }

    private final class Registered<T extends Task> implements TaskProvider<T> {
        private final String name;
        private final Class<T> type;
        private final List<Action<? super T>> configuration = new ArrayList<>();
        private T task;

        private Registered(String name, Class<T> type) {
            this.name = name;
            this.type = type;
        }

        @Override
        public synchronized void configure(Action<? super T> action) {
            if (task == null) {
                configuration.add(action);
            } else {
                action.execute(task);
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public synchronized T getOrNull() {
            if (task == null) {
                task = create(name, type);
                configuration.forEach(action -> action.execute(task));
                configuration.clear();
            }
            return task;
        }
    }
}
