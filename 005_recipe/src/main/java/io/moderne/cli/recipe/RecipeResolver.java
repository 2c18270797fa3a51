/*
 * Resolves a recipe artifact and its transitive dependencies through Maven and loads the recipes
 * it contains. The public resolve builds an execution context whose listener logs repositories,
 * failures and pom downloads and forwards them to the optional callbacks. It then parses a
 * synthetic pom that depends on the requested coordinates, so the Maven parser resolves the whole
 * tree. The private resolve overload downloads each runtime dependency into a local cache and
 * serialises downloads of the same coordinates through a shared static lock map. The downloaded
 * paths feed a RecipeClassLoader and the marketplace environment, whose recipe list is returned
 * inside an InstallableRecipeJar.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.http.UnirestHttpSender;
import io.moderne.cli.utils.LogUtils;
import io.moderne.recipe.RecipeClassLoader;

import java.io.PrintWriter;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.config.Environment;
import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.maven.MavenDownloadingExceptions;
import org.dorlerio.maven.MavenExecutionContextView;
import org.dorlerio.maven.MavenParser;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.cache.LocalMavenArtifactCache;
import org.dorlerio.maven.cache.MavenArtifactCache;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Scope;
import org.dorlerio.maven.utilities.MavenArtifactDownloader;
import org.dorlerio.polyglot.RemoteException;

public final class RecipeResolver {

    /**
     * Socket timeout for the large-file sender that fetches jars; pom requests go through a sender
     * without this setting.
     */
    private static final Duration ARTIFACT_DOWNLOAD_TIMEOUT = Duration.ofMinutes(15);

    /**
     * Throws the first recorded pom error when nothing resolves, or a jar download failure raised
     * by the private overload.
     */
    public static InstallableRecipeJar resolve(GroupArtifactVersion recipeGav,
                                               ArtifactRepository artifactRepository,
                                               PrintWriter logWriter,
                                               boolean skipSsl,
                                               boolean isEnableDefaultRemoteRepositories,
                                               RecipeMarketplace recipeMarketplace,
                                               @Nullable Consumer<ResolvedGroupArtifactVersion> onDownloadComplete,
                                               @Nullable BiConsumer<GroupArtifactVersion, List<String>> onDownloadFailure) throws Throwable {
        MavenSettings mavenSettings = artifactRepository.toMavenSettings(isEnableDefaultRemoteRepositories);
        // Only org.dorlerio:rewrite-java triggers the extra rewrite-java-17 dependency that is
        // added to the synthetic pom below.
        boolean isRewriteJava = "org.dorlerio".equals(recipeGav.getGroupId()) && recipeGav.getArtifactId().equals("rewrite-java");

        logWriter.println("Resolving recipe jar " + recipeGav.getGroupId() + ":" + recipeGav.getArtifactId() + ":" + recipeGav.getVersion());

        // The SSL notice reflects the repository's own skip flag, while the HTTP senders below are
        // built from the skipSsl parameter.
        logSslStatus(artifactRepository.getUrl(), artifactRepository.isSkipSsl(), logWriter);
        logWriter.flush();
        HttpSender httpSender = new UnirestHttpSender(skipSsl);
        // A separate sender with the long socket timeout; it is registered as the context's
        // large-file sender and reused later for jar downloads.
        HttpSender largFileHttpSender = new UnirestHttpSender(skipSsl).withSocketTimeout(ARTIFACT_DOWNLOAD_TIMEOUT);

        // Resolve dependencies to Poms
        List<Throwable> downloadErrors = new ArrayList<>();
        // The context's error handler logs each failure and keeps it in downloadErrors, so the
        // orElseThrow below can report the recorded cause instead of a generic error.
        MavenExecutionContextView ctx = MavenExecutionContextView.view(
                HttpSenderExecutionContextView.view(new InMemoryExecutionContext(t -> {
                            LogUtils.logStackTrace(logWriter, "Failed to resolve one or more recipe dependencies", t);
                            downloadErrors.add(t);
                        }
                )).setHttpSender(httpSender).setLargeFileHttpSender(largFileHttpSender)
        );
        // Central is added only when default remote repositories are enabled; the local repository
        // is always added.
        ctx = ctx.setAddCentralRepository(isEnableDefaultRemoteRepositories)
                .setAddLocalRepository(true)
                .setResolutionListener(new ResolutionEventListener() {
                    // These sets belong to this one call, so each repository and each failing URI
                    // is logged once, however many poms touch it.
                    final Set<MavenRepository> seenRepositories = new HashSet<>();
                    final Set<String> failedRepositories = new HashSet<>();
                    @Override
                    public void repository(MavenRepository mavenRepository, @Nullable ResolvedPom containing) {
                        if (seenRepositories.add(mavenRepository)) {
                            logWriter.printf("  Repository %s%n", mavenRepository.getUri());
                            if (mavenRepository.getUsername() != null) {
                                logWriter.printf("    username: %s%n", mavenRepository.getUsername());
                            }
                            logWriter.flush();
                        }
                    }

                    @Override
                    public void repositoryAccessFailed(String uri, Throwable e) {
                        if (failedRepositories.add(uri)) {
                            logWriter.printf("  Failed to access repository at %s%n", uri);
                            logWriter.printf("    %s: %s%n", e.getClass().getSimpleName(), LogUtils.indent(e.getMessage(), 4, true));
                            logWriter.flush();
                        }
                    }

                    @Override
                    public void downloadError(GroupArtifactVersion gav, List<String> uris, @Nullable Pom containing) {
                        // Each tried URI goes on its own indented line beneath the heading.
                        String tried = uris.stream()
                                .map(uri -> "    " + uri)
                                .collect(Collectors.joining("\n"));

                        logWriter.printf("  Failed to download pom for %s from any of:%n", gav);
                        logWriter.println(tried);
                        logWriter.flush();

                        // The failure callback receives the coordinates and every URI that was
                        // tried.
                        if (onDownloadFailure != null) {
                            onDownloadFailure.accept(gav, uris);
                        }
                    }

                    @Override
                    public void downloadSuccess(ResolvedGroupArtifactVersion gav, @Nullable ResolvedPom containing) {
                        // A resolved GAV with no repository is logged without naming its source.
                        if (gav.getRepository() != null) {
                            logWriter.printf("  Downloaded pom for %s from repository %s%n", gav, gav.getRepository());
                        } else {
                            logWriter.printf("  Downloaded pom for %s%n", gav);
                        }
                        logWriter.flush();

                        if (onDownloadComplete != null) {
                            onDownloadComplete.accept(gav);
                        }
                    }
                })
                .setMavenSettings(mavenSettings);

        // rewrite-java is resolved together with rewrite-java-17 of the matching (SNAPSHOT) version
        String rewriteJava17Version = isRewriteJava ? Objects.requireNonNull(recipeGav.getVersion()).replaceFirst("\\d{8}\\.\\d{6}-\\d+$", "SNAPSHOT") : null;
        // For rewrite-java, a trailing build suffix in the version is replaced by SNAPSHOT; for
        // example, 1.0-12345678.123456-7 becomes 1.0-SNAPSHOT. The synthetic project declares the
        // recipe as its first dependency, so the parser resolves the full tree. A missing source
        // file, a missing marker or an empty dependency map all lead to orElseThrow.
        MavenResolutionResult mavenModel = MavenParser.builder().build()
                .parse(ctx, "<project>    <groupId>io.moderne</groupId>    <artifactId>recipe-downloader</artifactId>    <version>1</version>" +
                        "    <dependencies>        <dependency>            <groupId>" + recipeGav.getGroupId() + "</groupId>            <artifactId>" +
                        recipeGav.getArtifactId() + "</artifactId>            <version>" + recipeGav.getVersion() + "</version>" +
                        "        </dependency>" + (rewriteJava17Version != null ?
                        "<dependency>    <groupId>org.dorlerio</groupId>    <artifactId>rewrite-java-17</artifactId>    <version>" + rewriteJava17Version + "</version></dependency>" : "") +
                        "    </dependencies></project>"
                )
                .findFirst()
                .flatMap(sf -> sf.getMarkers().findFirst(MavenResolutionResult.class))
                .filter(mrr -> !mrr.getDependencies().isEmpty())
                .orElseThrow(() -> {
                    Throwable t;
                    // Prefers the first recorded error, and unwraps a MavenDownloadingExceptions
                    // to its first inner exception so the caller sees a specific cause.
                    if (!downloadErrors.isEmpty()) {
                        t = downloadErrors.get(0);
                        if (t instanceof MavenDownloadingExceptions) {
                            t = ((MavenDownloadingExceptions) t).getExceptions().get(0);
                        }
                    } else {
                        // When nothing was recorded, a generic remote error is thrown instead.
                        t = RemoteException.builder("Failed to resolve recipe dependencies").build();
                    }
                    //noinspection ThrowableNotThrown
                    return t;
                });

        logWriter.println("All poms resolved, downloading jars.");

        // Download the resolved Poms as Jars/Zips/etc.
        List<Path> artifacts = resolve(largFileHttpSender, mavenModel, mavenSettings, logWriter);
        RecipeClassLoader classLoader = new RecipeClassLoader(artifacts);
        // The environment is keyed by the requested group, artifact and version, not the resolved
        // ones; requireNonNull fails fast if the group or version is absent.
        Environment environment = recipeMarketplace.environment(
                new ResolvedGroupArtifactVersion(null, Objects.requireNonNull(recipeGav.getGroupId()), recipeGav.getArtifactId(), Objects.requireNonNull(recipeGav.getVersion()), null),
                artifacts, classLoader);

        // The first requested dependency of the synthetic pom is the recipe itself, so its
        // resolved GAV is returned alongside the requested version string.
        ResolvedGroupArtifactVersion resolvedRecipeGav = Objects.requireNonNull(
                mavenModel.getResolvedDependency(mavenModel.getPom().getRequestedDependencies().get(0))
        ).getGav();
        return new InstallableRecipeJar(environment.listRecipes(), classLoader, resolvedRecipeGav, recipeGav.getVersion());
    }

    /**
     * Prints nothing for URLs that are not https. Otherwise it reports one of four things: skipped
     * validation, the trust store path, the trust store type when only the type is set, or hints
     * for configuring either when neither JVM property is set.
     */
    static void logSslStatus(URL url, boolean skipSsl, PrintWriter logWriter) {
        if (!"https".equals(url.getProtocol())) {
            return;
        }

        if (skipSsl) {
            logWriter.println("Skipping SSL certificate validation");
        } else {
            String trustStorePath = System.getProperty("javax.net.ssl.trustStore");
            String trustStoreType = System.getProperty("javax.net.ssl.trustStoreType");

            if (trustStorePath == null) {
                if (trustStoreType == null) {
                    logWriter.println("SSL certificate validation is enabled but no trust store file or type has been set.");
                    logWriter.println("If you encounter SSL errors either:");
                    logWriter.println("  - Use \"mod config recipes artifacts\" with \"--skip-ssl\" to bypass verification.");
                    logWriter.println("  - Use \"mod config http trust-store\" to configure a trust store.");
                } else {
                    logWriter.println("SSL certificate validation enabled with trust store type: " + trustStoreType);
                }
            } else {
                logWriter.println("SSL certificate validation enabled with trust store: " + trustStorePath);
            }
        }

        logWriter.flush();
    }

    /**
     * One lock per resolved coordinate, shared by every resolution in the JVM, so concurrent
     * resolutions don't download the same artifact into the shared cache at once.
     */
    private static final Map<ResolvedGroupArtifactVersion, Lock> dependencyLocks = new ConcurrentHashMap<>();

    private static List<Path> resolve(HttpSender artifactDownloadingHttpSender,
                                      MavenResolutionResult mavenModel,
                                      @Nullable MavenSettings mavenSettings,
                                      PrintWriter logWriter) throws Throwable {
        // The cache lives in the maven-cache folder of the configuration directory. The override
        // reports a miss for every SNAPSHOT version, so those artifacts are downloaded again on
        // each resolution.
        MavenArtifactCache artifactCache = new LocalMavenArtifactCache(
                ConfigurationDirectory.dotModerne().resolve("maven-cache")
        ) {
            @Override
            public @Nullable Path getArtifact(ResolvedDependency dependency) {
                // SNAPSHOT artifacts are never served from the cache
                if (dependency.getVersion().endsWith("SNAPSHOT")) {
                    return null;
                }
                return super.getArtifact(dependency);
            }
        };
        List<Throwable> downloadErrors = new ArrayList<>();
        // The downloader reports failures through downloadErrors::add instead of throwing, so the
        // list is checked after each call.
        MavenArtifactDownloader artifactDownloader = new MavenArtifactDownloader(artifactCache, mavenSettings,
                artifactDownloadingHttpSender, downloadErrors::add);
        List<Path> results = new ArrayList<>();
        // Only dependencies in Runtime scope are downloaded.
        for (ResolvedDependency resolvedDependency : mavenModel.getDependencies().get(Scope.Runtime)) {
            // A recipe that depends on moderne-cli aborts the whole resolution with an
            // IllegalStateException, which is thrown outside the logging catch below.
            if ("io.moderne".equals(resolvedDependency.getGroupId()) && "moderne-cli".equals(resolvedDependency.getArtifactId())) {
                throw new IllegalStateException("The recipe module erroneously takes a dependency on moderne-cli. Remove io.moderne:moderne-cli from your recipe module's dependencies and republish it.");
            }

            ResolvedGroupArtifactVersion gav = resolvedDependency.getGav();
            try {
                logWriter.printf("  Downloading jar %s from %s%n", gav, gav.getRepository());
                // Cleared for each dependency, so an error left over from a previous artifact
                // isn't blamed on this one.
                downloadErrors.clear();
                Lock lock = dependencyLocks.computeIfAbsent(gav, g -> new ReentrantLock());
                // The lock covers both the download and the error check, and finally releases it
                // even when an error is rethrown.
                lock.lock();
                try {
                    Path path = artifactDownloader.downloadArtifact(resolvedDependency);
                    if (!downloadErrors.isEmpty()) {
                        throw downloadErrors.get(0);
                    }
                    // A null path is skipped, which leaves that dependency out of the class path.
                    if (path != null) {
                        logWriter.printf("  Downloaded jar %s to %s%n", gav, path);
                        results.add(path);
                    }
                } finally {
                    lock.unlock();
                }
            } catch (Throwable t) {
                LogUtils.logStackTrace(logWriter, String.format("Failed to download jar %s from %s", gav, gav.getRepository()), t);
                // A RuntimeException cause is thrown in place of its wrapper; any other failure is
                // rethrown as it is.
                if (t.getCause() instanceof RuntimeException) {
                    throw t.getCause();
                }
                throw t;
            }
        }
        return results;
    }
}
