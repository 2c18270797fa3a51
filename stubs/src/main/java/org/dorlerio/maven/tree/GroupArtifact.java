// Stand-in for the org.dorlerio library (maker's own, not fetched): a Maven group and artifact.
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class GroupArtifact {
    String groupId;
    String artifactId;

    @Override
    public String toString() {
        return groupId + ":" + artifactId;
    }
}
