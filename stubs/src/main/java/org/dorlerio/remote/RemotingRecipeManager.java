// Stand-in for the org.dorlerio library (maker's own, not fetched): installs a recipe package
// through a remoting server and lists the recipes it declares.
package org.dorlerio.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Recipe;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;

public class RemotingRecipeManager {
    private final RemotingServerEngine server;
    private final Supplier<RemotingServerEngine> engineSupplier;

    public RemotingRecipeManager(RemotingServerEngine server, Supplier<RemotingServerEngine> engineSupplier) {
        this.server = server;
        this.engineSupplier = engineSupplier;
    }

    /**
     * Tries the sources in order (then the engine's default feed, if enabled); the first that has
     * the package wins. The recipes run later in servers from the engine supplier.
     */
    public InstallableRemotingRecipe install(String packageId, String version, List<PackageSource> sources,
                                             boolean addDefaultSources, ExecutionContext ctx) {
        if (!server.isStarted()) {
            throw new IllegalStateException("The remoting server is not started");
        }
        List<PackageSource> all = new ArrayList<>(sources);
        try {
            if (addDefaultSources) {
                all.add(new PackageSource(new URL(server.defaultSource()), null, null, false));
            }
            for (PackageSource source : all) {
                RemotingServerEngine.Downloaded downloaded = server.fetch(source, packageId, version);
                if (downloaded == null) {
                    continue;
                }
                List<Recipe> recipes = new ArrayList<>();
                try (InputStream manifest = server.recipesManifest(downloaded.file)) {
                    for (JsonNode r : new ObjectMapper().readTree(manifest)) {
                        recipes.add(new RemotingRecipe(descriptor(r, downloaded.file.toUri()), engineSupplier, server.getClass()));
                    }
                }
                return new InstallableRemotingRecipe(recipes,
                        new InstallableRemotingRecipe.RecipePackageVersion(packageId, downloaded.version, source.getSource()));
            }
        } catch (IOException e) {
            ctx.getOnError().accept(e);
            throw new UncheckedIOException("Failed to install " + packageId, e);
        }
        throw new IllegalArgumentException("Package " + packageId + (version == null ? "" : " " + version) +
                                           " was not found in any of " + all.size() + " source(s)");
    }

    private static RecipeDescriptor descriptor(JsonNode r, URI source) {
        List<OptionDescriptor> options = new ArrayList<>();
        for (JsonNode o : r.path("options")) {
            options.add(new OptionDescriptor(o.path("name").asText(), o.path("type").asText("String"),
                    o.path("displayName").asText(o.path("name").asText()), o.path("description").asText(null),
                    null, null, o.path("required").asBoolean(false), null));
        }
        Set<String> tags = new LinkedHashSet<>();
        r.path("tags").forEach(t -> tags.add(t.asText()));
        return new RecipeDescriptor(r.path("name").asText(), r.path("displayName").asText(),
                r.path("description").asText(""), tags, null, options, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), source);
    }
}
