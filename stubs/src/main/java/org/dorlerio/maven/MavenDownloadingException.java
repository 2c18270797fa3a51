// Stand-in for the org.dorlerio library (maker's own, not fetched): a pom or artifact that could
// not be downloaded.
package org.dorlerio.maven;

import org.dorlerio.maven.tree.GroupArtifactVersion;

public class MavenDownloadingException extends Exception {
    private final GroupArtifactVersion failedOn;

    public MavenDownloadingException(String message, Throwable cause, GroupArtifactVersion failedOn) {
        super(message, cause);
        this.failedOn = failedOn;
    }

    public GroupArtifactVersion getFailedOn() {
        return failedOn;
    }
}
