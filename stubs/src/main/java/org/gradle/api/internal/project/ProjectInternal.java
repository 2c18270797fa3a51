// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the host's view of a project.
package org.gradle.api.internal.project;

import org.gradle.api.Project;
import org.gradle.internal.service.ServiceRegistry;

public interface ProjectInternal extends Project {
    ServiceRegistry getServices();
}
