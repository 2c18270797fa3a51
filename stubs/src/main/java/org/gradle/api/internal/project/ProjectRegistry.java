// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the projects of a build by path.
package org.gradle.api.internal.project;

import com.torronix.nullability.Nullable;

public interface ProjectRegistry<T extends ProjectInternal> {
    @Nullable
    T getProject(String path);
}
