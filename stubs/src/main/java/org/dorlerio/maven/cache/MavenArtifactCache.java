// Stand-in for the org.dorlerio library (maker's own, not fetched): where downloaded artifacts are
// kept.
package org.dorlerio.maven.cache;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.tree.ResolvedDependency;

public interface MavenArtifactCache {
    @Nullable
    Path getArtifact(ResolvedDependency dependency);

    /**
     * Failures go to onError, and null is returned.
     */
    @Nullable
    Path putArtifact(ResolvedDependency dependency, InputStream artifactInputStream, Consumer<Throwable> onError);
}
