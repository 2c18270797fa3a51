/*
 * Checks that RemoteRecipeResolver fetches a NuGet and an npm recipe package from a loopback feed
 * and that RecipeMarketplace installs them. It also checks that loading a recipe gives a
 * RemotingRecipe bound to the matching engine. The feed is a RecipeRepository, so each request
 * needs its Authorization header, and the package files are written into its folder before
 * resolving. Both packages carry the same recipes.json, so the same recipe name is loaded twice,
 * with the marketplace cleared in between.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.dorlerio.csharp.remote.DotNetRemotingServerEngine;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.remote.InstallableRemotingRecipe;
import org.dorlerio.remote.RemotingRecipe;
import org.dorlerio.remote.javascript.JavaScriptRemotingServerEngine;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteRecipeResolverTest {
    /**
     * Holds one recipe with one tag and two options: a required version, then note with an empty
     * display name.
     */
    static final byte[] RECIPES = ("[{\"name\":\"Acme.UpgradeSdk\",\"displayName\":\"Upgrade SDK\",\"tags\":[\"sdk\"]," +
                                   "\"options\":[{\"name\":\"version\",\"displayName\":\"Version\",\"required\":true}," +
                                   "{\"name\":\"note\",\"displayName\":\"\"}]}]")
            .getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path temp;

    @Test
    void nugetAndNpmPackagesAreFetchedThroughTheRemotingEngineInstalledAndLoaded() throws Exception {
        // Points the static configuration root into this test's temp folder before anything is
        // resolved.
        ConfigurationDirectory.setRootDir(temp.resolve("cli"));
        try (RecipeRepository feed = new RecipeRepository(temp.resolve("feed"))) {
            ByteArrayOutputStream nupkg = new ByteArrayOutputStream();
            // The nupkg is a zip holding recipes.json at its root.
            try (ZipOutputStream zip = new ZipOutputStream(nupkg)) {
                zip.putNextEntry(new ZipEntry("recipes.json"));
                zip.write(RECIPES);
            }
            write(feed.root.resolve("nuget/acme.recipes/1.1.0/acme.recipes.1.1.0.nupkg"), nupkg.toByteArray());
            ByteArrayOutputStream tgz = new ByteArrayOutputStream();
            try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(tgz))) {
                TarArchiveEntry entry = new TarArchiveEntry("package/recipes.json");
                // The tar header carries the entry size, so it must be set before putArchiveEntry;
                // the entry sits under package/, as in npm tarballs.
                entry.setSize(RECIPES.length);
                tar.putArchiveEntry(entry);
                tar.write(RECIPES);
                tar.closeArchiveEntry();
            }
            write(feed.root.resolve("tarballs/acme-recipes-2.0.0.tgz"), tgz.toByteArray());
            // The npm metadata maps version 2.0.0 to an absolute tarball URL on the same feed, so
            // the tarball download also passes the feed's authorization check.
            write(feed.root.resolve("npm/acme-recipes"), ("{\"versions\":{\"2.0.0\":{\"dist\":{\"tarball\":\"" + feed.url() +
                                                          "tarballs/acme-recipes-2.0.0.tgz\"}}}}").getBytes(StandardCharsets.UTF_8));

            Path index = temp.resolve("index");
            RecipeMarketplace marketplace = new RecipeMarketplace(index);
            // The supplier stores the engine it creates here, because a lambda cannot assign a
            // local variable.
            AtomicReference<DotNetRemotingServerEngine> dotnet = new AtomicReference<>();
            GroupArtifactVersion nugetGav = new GroupArtifactVersion("nuget", "Acme.Recipes", "1.1.0");
            InstallableRemotingRecipe nuget = RemoteRecipeResolver.resolve(nugetGav, List.of(repository(feed.url(), "nuget/")), false, false,
                    () -> {
                        dotnet.set(DotNetRemotingServerEngine.create(DotNetRemotingServerEngine.Config.builder()
                                .nugetPackagesFolder(temp.resolve("nupkg-cache").toString()).build()));
                        return dotnet.get();
                    });
            // dotnet.get() is non-null here only if resolve called the supplier, and resolving
            // left that engine unstarted.
            assertFalse(dotnet.get().isStarted());
            assertEquals("1.1.0", nuget.getRecipePV().getVersion());
            marketplace.installNupkg(nugetGav, nuget, "job-nuget", index);
            // Installing leaves the recipe out of the category tree root's own recipe list.
            assertTrue(marketplace.categoryTree().getRecipes().isEmpty());

            // Only version is given, so note stays unset.
            RunnableRecipe loaded = marketplace.load("Acme.UpgradeSdk", Map.of("version", "8.0"));
            assertTrue(loaded.getRecipe() instanceof RemotingRecipe);
            assertEquals(DotNetRemotingServerEngine.class, ((RemotingRecipe) loaded.getRecipe()).getEngineType());
            // Option 0 is version, so the value given at load time reaches the descriptor.
            assertEquals("8.0", loaded.getRecipe().getDescriptor().getOptions().get(0).getValue());
            // the last option's empty display name keeps its place
            assertEquals(2, loaded.getRecipe().getDescriptor().getOptions().size());
            assertEquals(List.of("sdk"), List.copyOf(loaded.getRecipe().getDescriptor().getTags()));

            GroupArtifactVersion npmGav = new GroupArtifactVersion("npm", "acme-recipes", "2.0.0");
            InstallableRemotingRecipe npm = RemoteRecipeResolver.resolve(npmGav, List.of(repository(feed.url(), "npm/")), false, false,
                    () -> JavaScriptRemotingServerEngine.create(JavaScriptRemotingServerEngine.Config.builder()
                            .nodePackagesFolder(temp.resolve("npm-cache").toString()).build()));
            assertEquals(new URL(feed.url(), "npm/"), npm.getRecipePV().getRepository());
            // Cleared before the npm install; after it, the test expects the load by the same name
            // to run on the JavaScript engine and the first listed deployment to be job-npm.
            marketplace.clear();
            marketplace.installNpm(npmGav, npm, "job-npm", index);
            RunnableRecipe jsLoaded = marketplace.load("Acme.UpgradeSdk", Map.of());
            // an npm package has no jars: its class loader holds no phantom "" entry
            assertEquals(0, jsLoaded.getClassLoader().getURLs().length);
            RemotingRecipe js = (RemotingRecipe) jsLoaded.getRecipe();
            assertEquals(JavaScriptRemotingServerEngine.class, js.getEngineType());
            assertEquals("job-npm", marketplace.listDeployments().get(0).getJobId());
        }
    }

    private static ArtifactRepository repository(URL base, String path) throws Exception {
        // new URL(base, path) appends path because base ends with a slash, giving for example
        // .../nuget/; the header is the one the feed requires.
        return new ArtifactRepository(new URL(base, path), false, new MavenSettings.HttpHeader("Authorization", RecipeRepository.AUTHORIZATION));
    }

    private static void write(Path file, byte[] content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }
}
