// Stand-in for the org.dorlerio library (maker's own, not fetched): every download failure of one
// resolution.
package org.dorlerio.maven;

import java.util.List;

public class MavenDownloadingExceptions extends Exception {
    private final List<MavenDownloadingException> exceptions;

    public MavenDownloadingExceptions(List<MavenDownloadingException> exceptions) {
        super(exceptions.size() + " download failure(s); first: " + exceptions.get(0).getMessage());
        this.exceptions = exceptions;
    }

    public List<MavenDownloadingException> getExceptions() {
        return exceptions;
    }
}
