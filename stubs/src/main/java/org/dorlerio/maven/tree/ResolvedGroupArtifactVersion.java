// Stand-in for the org.dorlerio library (maker's own, not fetched): a resolved Maven coordinate, with the repository it came from and, for a snapshot, the dated
// version of its files.
package org.dorlerio.maven.tree;

import lombok.Value;

@Value
public class ResolvedGroupArtifactVersion {
    String repository;
    String groupId;
    String artifactId;
    String version;
    String datedSnapshotVersion;

    @Override
    public String toString() {
        return groupId + ":" + artifactId + ":" + (datedSnapshotVersion == null ? version : datedSnapshotVersion);
    }
}
