// Stand-in for the org.dorlerio library (maker's own, not fetched): downloads the jar of a
// resolved dependency from its repository into an artifact cache, through the HttpSender given.
package org.dorlerio.maven.utilities;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.maven.MavenDownloadingException;
import org.dorlerio.maven.MavenExecutionContextView;
import org.dorlerio.maven.MavenParser;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.cache.MavenArtifactCache;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

public class MavenArtifactDownloader {
    private final MavenArtifactCache mavenArtifactCache;
    private final @Nullable MavenSettings settings;
    private final HttpSender httpSender;
    private final Consumer<Throwable> onError;

    public MavenArtifactDownloader(MavenArtifactCache mavenArtifactCache, @Nullable MavenSettings settings,
                                   HttpSender httpSender, Consumer<Throwable> onError) {
        this.mavenArtifactCache = mavenArtifactCache;
        this.settings = settings;
        this.httpSender = httpSender;
        this.onError = onError;
    }

    /**
     * The cached jar, else the downloaded one. Null for a pom-packaged dependency, or when the
     * download failed (the failure then goes to onError).
     */
    public @Nullable Path downloadArtifact(ResolvedDependency dependency) {
        if ("pom".equals(dependency.getType())) {
            return null;
        }
        Path cached = mavenArtifactCache.getArtifact(dependency);
        if (cached != null) {
            return cached;
        }
        ResolvedGroupArtifactVersion gav = dependency.getGav();
        String base = gav.getRepository().endsWith("/") ? gav.getRepository() : gav.getRepository() + "/";
        MavenRepository repository = MavenExecutionContextView.repositories(settings).stream()
                .filter(r -> base.equals(r.getUri().endsWith("/") ? r.getUri() : r.getUri() + "/"))
                .findFirst()
                .orElse(new MavenRepository(null, base, null, null, Map.of()));
        String uri = base + gav.getGroupId().replace('.', '/') + "/" + gav.getArtifactId() + "/" + gav.getVersion() + "/" +
                     gav.getArtifactId() + "-" + (gav.getDatedSnapshotVersion() == null ? gav.getVersion() : gav.getDatedSnapshotVersion()) + ".jar";
        try {
            InputStream body = MavenParser.get(httpSender, repository, uri);
            if (body == null) {
                onError.accept(new MavenDownloadingException("Unable to download dependency " + gav + " from " + uri + ": not found", null));
                return null;
            }
            return mavenArtifactCache.putArtifact(dependency, body, onError);
        } catch (Exception e) {
            onError.accept(new MavenDownloadingException("Unable to download dependency " + gav + " from " + uri, e));
            return null;
        }
    }
}
