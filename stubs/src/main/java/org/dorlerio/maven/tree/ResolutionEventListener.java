// Stand-in for the org.dorlerio library (maker's own, not fetched): told of the steps of a dependency resolution.
package org.dorlerio.maven.tree;

import java.util.List;

public interface ResolutionEventListener {
    default void repository(MavenRepository mavenRepository, ResolvedPom containing) {
    }

    default void repositoryAccessFailed(String uri, Throwable e) {
    }

    default void downloadError(GroupArtifactVersion gav, List<String> attemptedUris, Pom containing) {
    }

    default void downloadSuccess(ResolvedGroupArtifactVersion gav, ResolvedPom containing) {
    }
}
