// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: a project with its task container and object factory.
package org.gradle.api.internal.project;

import org.gradle.api.internal.provider.DefaultProperty;
import org.gradle.api.internal.tasks.DefaultTaskContainer;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.internal.service.DefaultServiceRegistry;
import org.gradle.internal.service.ServiceRegistry;

public class DefaultProject implements ProjectInternal {
    private final String path;
    private final DefaultServiceRegistry services;

    public DefaultProject(String path, ServiceRegistry buildServices) {
        this.path = path;
        this.services = new DefaultServiceRegistry(buildServices);
        services.add(TaskContainer.class, new DefaultTaskContainer(path, services));
        services.add(ObjectFactory.class, new ObjectFactory() {
            @Override
            public <T> Property<T> property(Class<T> valueType) {
                // The value type is not used here, unlike Gradle, whose property rejects a value
                // of another type when it is set.
                return new DefaultProperty<>();
            }
        });
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public ServiceRegistry getServices() {
        return services;
    }

    public TaskContainer getTasks() {
        return services.get(TaskContainer.class);
    }
}
