// Stand-in for the org.dorlerio library (maker's own, not fetched): the Maven settings, the
// repositories and the resolution listener that an execution context carries.
package org.dorlerio.maven;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.ExecutionContext;
import org.dorlerio.HttpSenderExecutionContextView;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.tree.MavenRepository;
import org.dorlerio.maven.tree.ResolutionEventListener;

public class MavenExecutionContextView extends HttpSenderExecutionContextView {
    public static final String MAVEN_CENTRAL = "https://repo.maven.apache.org/maven2";

    private static final String SETTINGS = "org.dorlerio.maven.settings";
    private static final String ADD_CENTRAL = "org.dorlerio.maven.addCentralRepository";
    private static final String ADD_LOCAL = "org.dorlerio.maven.addLocalRepository";
    private static final String LISTENER = "org.dorlerio.maven.resolutionListener";

    private MavenExecutionContextView(ExecutionContext delegate) {
        super(delegate);
    }

    public static MavenExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof MavenExecutionContextView ? (MavenExecutionContextView) ctx :
                new MavenExecutionContextView(ctx);
    }

    public MavenExecutionContextView setAddCentralRepository(boolean add) {
        putMessage(ADD_CENTRAL, add);
        return this;
    }

    public MavenExecutionContextView setAddLocalRepository(boolean add) {
        putMessage(ADD_LOCAL, add);
        return this;
    }

    public MavenExecutionContextView setResolutionListener(ResolutionEventListener listener) {
        putMessage(LISTENER, listener);
        return this;
    }

    public MavenExecutionContextView setMavenSettings(@Nullable MavenSettings settings) {
        putMessage(SETTINGS, settings);
        return this;
    }

    public @Nullable MavenSettings getSettings() {
        return getMessage(SETTINGS);
    }

    public ResolutionEventListener getResolutionListener() {
        ResolutionEventListener listener = getMessage(LISTENER);
        return listener == null ? new ResolutionEventListener() {
        } : listener;
    }

    /**
     * The local repository (~/.m2/repository) if added, the repositories of the settings' active
     * profiles, then Maven Central if added (both are added unless switched off).
     */
    public List<MavenRepository> getRepositories() {
        List<MavenRepository> repositories = new ArrayList<>();
        if (!Boolean.FALSE.equals(getMessage(ADD_LOCAL))) {
            repositories.add(new MavenRepository("local", Paths.get(System.getProperty("user.home"), ".m2", "repository")
                    .toUri().toString(), null, null, Map.of()));
        }
        repositories.addAll(repositories(getSettings()));
        if (!Boolean.FALSE.equals(getMessage(ADD_CENTRAL))) {
            repositories.add(new MavenRepository("central", MAVEN_CENTRAL, null, null, Map.of()));
        }
        return repositories;
    }

    /**
     * The repositories of the active profiles, each with the credentials or headers of the server
     * of the same id.
     */
    public static List<MavenRepository> repositories(@Nullable MavenSettings settings) {
        List<MavenRepository> repositories = new ArrayList<>();
        if (settings == null) {
            return repositories;
        }
        for (MavenSettings.Profile profile : settings.getProfiles()) {
            if (!settings.getActiveProfiles().contains(profile.getId())) {
                continue;
            }
            for (MavenSettings.Repository r : profile.getRepositories()) {
                String username = null;
                String password = null;
                Map<String, String> headers = new LinkedHashMap<>();
                for (MavenSettings.Server server : settings.getServers()) {
                    if (server.getId() != null && server.getId().equals(r.getId())) {
                        username = server.getUsername();
                        password = server.getPassword();
                        server.getHttpHeaders().forEach(h -> headers.put(h.getName(), h.getValue()));
                    }
                }
                repositories.add(new MavenRepository(r.getId(), r.getUrl(), username, password, headers));
            }
        }
        return repositories;
    }
}
