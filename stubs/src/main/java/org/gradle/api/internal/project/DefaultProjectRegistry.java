// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the projects of a build by path.
package org.gradle.api.internal.project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultProjectRegistry<T extends ProjectInternal> implements ProjectRegistry<T> {
    private final Map<String, T> projects = new ConcurrentHashMap<>();

    public void addProject(T project) {
        projects.put(project.getPath(), project);
    }

    @Override
    public T getProject(String path) {
        return projects.get(path);
    }
}
