// Stand-in for the org.dorlerio library (maker's own, not fetched): a requested Maven coordinate; group and version may be absent.
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class GroupArtifactVersion {
    String groupId;
    String artifactId;
    String version;

    @Override
    public String toString() {
        return (groupId == null ? "" : groupId) + ":" + artifactId + (version == null ? "" : ":" + version);
    }
}
