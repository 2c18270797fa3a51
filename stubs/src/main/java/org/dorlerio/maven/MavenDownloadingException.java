// Stand-in for the org.dorlerio library (maker's own, not fetched): a pom or artifact that could
// not be downloaded.
package org.dorlerio.maven;

public class MavenDownloadingException extends Exception {
    public MavenDownloadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
