// Stand-in for the org.dorlerio library (maker's own, not fetched): an artifact cache in a folder
// laid out like a Maven repository.
package org.dorlerio.maven.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

public class LocalMavenArtifactCache implements MavenArtifactCache {
    private final Path cache;

    public LocalMavenArtifactCache(Path cache) {
        this.cache = cache;
    }

    @Override
    public @Nullable Path getArtifact(ResolvedDependency dependency) {
        Path path = path(dependency);
        return Files.exists(path) ? path : null;
    }

    @Override
    public @Nullable Path putArtifact(ResolvedDependency dependency, InputStream artifactInputStream, Consumer<Throwable> onError) {
        Path path = path(dependency);
        try (InputStream in = artifactInputStream) {
            Files.createDirectories(path.getParent());
            Path tmp = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            return Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            onError.accept(e);
            return null;
        }
    }

    private Path path(ResolvedDependency dependency) {
        ResolvedGroupArtifactVersion gav = dependency.getGav();
        String version = gav.getDatedSnapshotVersion() == null ? gav.getVersion() : gav.getDatedSnapshotVersion();
        return cache.resolve(gav.getGroupId().replace('.', '/')).resolve(gav.getArtifactId()).resolve(gav.getVersion())
                .resolve(gav.getArtifactId() + "-" + version + ".jar");
    }
}
