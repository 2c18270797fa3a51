// Stand-in for the org.dorlerio library (maker's own, not fetched): a dependency resolved to a coordinate in a repository.
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class ResolvedDependency {
    ResolvedGroupArtifactVersion gav;
    String type;
    Dependency requested;
    int depth;

    public String getGroupId() {
        return gav.getGroupId();
    }

    public String getArtifactId() {
        return gav.getArtifactId();
    }

    public String getVersion() {
        return gav.getVersion();
    }
}
