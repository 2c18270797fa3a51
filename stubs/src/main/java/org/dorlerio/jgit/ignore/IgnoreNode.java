// Stand-in for the org.dorlerio library (maker's own, not fetched): its copy of gitignore
// matching. It hands on to JGit's IgnoreNode (org.eclipse.jgit on Maven Central).
package org.dorlerio.jgit.ignore;

import java.io.IOException;
import java.io.InputStream;

import org.dorlerio.internal.lang.Nullable;

public class IgnoreNode {
    private final org.eclipse.jgit.ignore.IgnoreNode delegate = new org.eclipse.jgit.ignore.IgnoreNode();

    public void parse(InputStream in) throws IOException {
        delegate.parse(in);
    }

    /**
     * True when the last matching rule ignores the path, false when it negates, null when no rule
     * matches.
     */
    @Nullable
    public Boolean checkIgnored(String entryPath, boolean isDirectory) {
        return delegate.checkIgnored(entryPath, isDirectory);
    }
}
