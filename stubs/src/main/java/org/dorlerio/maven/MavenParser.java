// Stand-in for the org.dorlerio library (maker's own, not fetched): parses a pom and resolves its
// runtime dependencies transitively (nearest wins) from the repositories the context names,
// fetching remote poms through the context's HttpSender.
package org.dorlerio.maven;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorlerio.ExecutionContext;
import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.ipc.http.HttpSender;
import org.dorlerio.marker.Markers;
import org.dorlerio.maven.tree.Dependency;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.maven.tree.ResolutionEventListener;
import org.dorlerio.maven.tree.ResolvedDependency;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedPom;
import org.dorlerio.maven.tree.Scope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MavenParser {
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)}");

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public MavenParser build() {
            return new MavenParser();
        }
    }

    /**
     * One source file per pom. A resolved pom carries a MavenResolutionResult marker; when a pom
     * can't be had, the failures go to the context's error handler as MavenDownloadingExceptions
     * and the source file has no marker.
     */
    public Stream<SourceFile> parse(ExecutionContext ctx, String... poms) {
        List<SourceFile> sourceFiles = new ArrayList<>();
        for (String pomXml : poms) {
            sourceFiles.add(resolve(MavenExecutionContextView.view(ctx), pomXml));
        }
        return sourceFiles.stream();
    }

    private SourceFile resolve(MavenExecutionContextView ctx, String pomXml) {
        Pom root;
        try {
            root = readPom(pomXml.getBytes(StandardCharsets.UTF_8), null, null);
        } catch (Exception e) {
            ctx.getOnError().accept(e);
            return new SourceFile(new Markers());
        }
        ResolutionEventListener listener = ctx.getResolutionListener();
        List<MavenRepository> repositories = ctx.getRepositories();
        HttpSender sender = ctx.getHttpSender();
        ResolvedPom resolvedRoot = new ResolvedPom(root);

        List<MavenDownloadingException> failures = new ArrayList<>();
        List<ResolvedDependency> compile = new ArrayList<>();
        List<ResolvedDependency> runtime = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Deque<Object[]> queue = new ArrayDeque<>();
        for (Dependency d : root.getDependencies()) {
            queue.add(new Object[]{d, 0, resolvedRoot});
        }
        while (!queue.isEmpty()) {
            Object[] next = queue.poll();
            Dependency dependency = (Dependency) next[0];
            int depth = (int) next[1];
            ResolvedPom containing = (ResolvedPom) next[2];
            Scope scope = Scope.fromName(dependency.getScope());
            if (dependency.isOptional() && depth > 0 || scope == Scope.Test || scope == Scope.Provided ||
                    !seen.add(dependency.getGav().getGroupId() + ":" + dependency.getGav().getArtifactId())) {
                continue;
            }
            Pom pom = download(dependency.getGav(), repositories, sender, listener, containing, failures);
            if (pom == null) {
                continue;
            }
            ResolvedDependency resolved = new ResolvedDependency(pom.getGav(), pom.getPackaging(), dependency, depth);
            runtime.add(resolved);
            if (scope == Scope.Compile) {
                compile.add(resolved);
            }
            for (Dependency d : pom.getDependencies()) {
                queue.add(new Object[]{d, depth + 1, new ResolvedPom(pom)});
            }
        }
        if (!failures.isEmpty()) {
            ctx.getOnError().accept(new MavenDownloadingExceptions(failures));
            return new SourceFile(new Markers());
        }
        Map<Scope, List<ResolvedDependency>> dependencies = new LinkedHashMap<>();
        dependencies.put(Scope.Compile, compile);
        dependencies.put(Scope.Runtime, runtime);
        return new SourceFile(new Markers(new MavenResolutionResult(resolvedRoot, dependencies)));
    }

    private @Nullable Pom download(GroupArtifactVersion gav, List<MavenRepository> repositories, HttpSender sender,
                                   ResolutionEventListener listener, ResolvedPom containing,
                                   List<MavenDownloadingException> failures) {
        List<String> attempted = new ArrayList<>();
        String dir = gav.getGroupId().replace('.', '/') + "/" + gav.getArtifactId() + "/" + gav.getVersion() + "/";
        for (MavenRepository repository : repositories) {
            listener.repository(repository, containing);
            String base = repository.getUri().endsWith("/") ? repository.getUri() : repository.getUri() + "/";
            try {
                String datedSnapshotVersion = null;
                if (gav.getVersion().endsWith("-SNAPSHOT")) {
                    InputStream metadata = get(sender, repository, base + dir + "maven-metadata.xml");
                    if (metadata != null) {
                        Element snapshot = child(child(parse(metadata.readAllBytes()), "versioning"), "snapshot");
                        if (snapshot != null && text(snapshot, "timestamp") != null) {
                            datedSnapshotVersion = gav.getVersion().replace("SNAPSHOT",
                                    text(snapshot, "timestamp") + "-" + text(snapshot, "buildNumber"));
                        }
                    }
                }
                String uri = base + dir + gav.getArtifactId() + "-" +
                             (datedSnapshotVersion == null ? gav.getVersion() : datedSnapshotVersion) + ".pom";
                attempted.add(uri);
                InputStream body = get(sender, repository, uri);
                if (body != null) {
                    Pom pom = readPom(body.readAllBytes(), repository.getUri(), datedSnapshotVersion);
                    listener.downloadSuccess(pom.getGav(), containing);
                    return pom;
                }
            } catch (Exception e) {
                listener.repositoryAccessFailed(repository.getUri(), e);
            }
        }
        listener.downloadError(gav, attempted, containing.getRequested());
        failures.add(new MavenDownloadingException("Unable to download POM: " + gav + ". Tried repositories:\n" +
                                                   String.join("\n", attempted), null));
        return null;
    }

    /**
     * The body of a GET on the repository, with its credentials and headers; null when not found.
     * Any other failure is thrown.
     */
    public static @Nullable InputStream get(HttpSender sender, MavenRepository repository, String uri) throws IOException {
        if (uri.startsWith("file:")) {
            Path path = Paths.get(URI.create(uri));
            return Files.isRegularFile(path) ? Files.newInputStream(path) : null;
        }
        Map<String, String> headers = new HashMap<>(repository.getHeaders());
        if (repository.getUsername() != null) {
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (repository.getUsername() + ":" + repository.getPassword()).getBytes(StandardCharsets.UTF_8)));
        }
        HttpSender.Response response = sender.send(new HttpSender.Request(new URL(uri), HttpSender.Method.GET, headers, new byte[0]));
        if (response.getCode() == 200) {
            return response.getBody();
        }
        String message = new String(response.getBody().readAllBytes(), StandardCharsets.UTF_8);
        response.close();
        if (response.getCode() == 404) {
            return null;
        }
        throw new IOException("HTTP " + response.getCode() + " for " + uri + (message.isEmpty() ? "" : ": " + message));
    }

    private static Pom readPom(byte[] xml, @Nullable String repository, @Nullable String datedSnapshotVersion) throws Exception {
        Element project = parse(xml);
        Element parent = child(project, "parent");
        Map<String, String> properties = new HashMap<>();
        for (Element p : children(child(project, "properties"))) {
            properties.put(p.getNodeName(), p.getTextContent().trim());
        }
        String groupId = text(project, "groupId") != null ? text(project, "groupId") : text(parent, "groupId");
        String version = text(project, "version") != null ? text(project, "version") : text(parent, "version");
        properties.put("project.groupId", groupId);
        properties.put("project.version", version);
        List<Dependency> dependencies = new ArrayList<>();
        for (Element d : children(child(project, "dependencies"))) {
            dependencies.add(new Dependency(new GroupArtifactVersion(
                    substitute(text(d, "groupId"), properties), substitute(text(d, "artifactId"), properties),
                    substitute(text(d, "version"), properties)),
                    text(d, "scope"), "true".equals(text(d, "optional"))));
        }
        String packaging = text(project, "packaging");
        return new Pom(new ResolvedGroupArtifactVersion(repository, groupId, text(project, "artifactId"), version,
                datedSnapshotVersion), packaging == null ? "jar" : packaging, dependencies);
    }

    private static @Nullable String substitute(@Nullable String value, Map<String, String> properties) {
        if (value == null) {
            return null;
        }
        Matcher m = PROPERTY.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(properties.getOrDefault(m.group(1), m.group())));
        }
        return m.appendTail(sb).toString();
    }

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static @Nullable Element child(@Nullable Element parent, String name) {
        for (Element e : children(parent)) {
            if (e.getNodeName().equals(name)) {
                return e;
            }
        }
        return null;
    }

    private static List<Element> children(@Nullable Element parent) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                found.add((Element) n);
            }
        }
        return found;
    }

    private static @Nullable String text(@Nullable Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }
}
