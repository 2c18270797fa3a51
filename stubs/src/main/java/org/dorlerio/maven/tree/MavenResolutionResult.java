// Stand-in for the org.dorlerio library (maker's own, not fetched): the outcome of resolving a pom: its dependencies by scope.
package org.dorlerio.maven.tree;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Value;

@Value
public class MavenResolutionResult {
    ResolvedPom pom;
    Map<Scope, List<ResolvedDependency>> dependencies;

    /**
     * The resolved dependency for one that the pom requests, or null.
     */
    public ResolvedDependency getResolvedDependency(Dependency dependency) {
        for (List<ResolvedDependency> scoped : dependencies.values()) {
            for (ResolvedDependency d : scoped) {
                if (d.getRequested() == dependency || d.getDepth() == 0 &&
                        Objects.equals(d.getGroupId(), dependency.getGav().getGroupId()) &&
                        d.getArtifactId().equals(dependency.getGav().getArtifactId())) {
                    return d;
                }
            }
        }
        return null;
    }
}
