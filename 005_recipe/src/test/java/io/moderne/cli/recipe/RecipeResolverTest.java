/*
 * Runs RecipeResolver against a fresh RecipeRepository in each test: setUp points the CLI
 * configuration root into the test's temp folder and starts the repository, and tearDown stops it.
 * The resolve helper passes the repository URL with the Authorization header the server demands.
 * It collects each downloaded artifact and each failure through two callbacks, so the tests can
 * check the resolved jar, the Maven cache, the log and what was reported.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dorlerio.Recipe;
import org.dorlerio.maven.MavenDownloadingException;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipeResolverTest {
    @TempDir
    Path temp;
    RecipeRepository repository;

    @BeforeEach
    void setUp() throws Exception {
        // The configuration root is static state, so each test resets it, and the Maven cache
        // checked later then lies inside this test's temp folder.
        ConfigurationDirectory.setRootDir(temp.resolve("cli"));
        repository = new RecipeRepository(temp.resolve("repo"));
    }

    @AfterEach
    void tearDown() {
        repository.close();
    }

    static InstallableRecipeJar resolve(RecipeRepository repository, String artifactId, StringWriter log,
                                        List<ResolvedGroupArtifactVersion> downloaded, List<String> failed) throws Throwable {
        ArtifactRepository artifactRepository = new ArtifactRepository(repository.url(), false,
                new MavenSettings.HttpHeader("Authorization", RecipeRepository.AUTHORIZATION));
        // Each failure is recorded as the GAV, a space and the URIs tried, so a test can search
        // that string for a pom URL.
        return RecipeResolver.resolve(new GroupArtifactVersion("com.example", artifactId, "1.0"), artifactRepository,
                new PrintWriter(log), false, false, new RecipeMarketplace(temp(repository)),
                downloaded::add, (gav, uris) -> failed.add(gav + " " + uris));
    }

    /**
     * For a repository rooted at temp/repo, this gives temp/index, the folder the marketplace is
     * built on.
     */
    private static Path temp(RecipeRepository repository) {
        return repository.root.resolveSibling("index");
    }

    @Test
    void resolvesRecipeJarAndRuntimeDependenciesIntoTheMavenCache() throws Throwable {
        StringWriter log = new StringWriter();
        List<ResolvedGroupArtifactVersion> downloaded = new ArrayList<>();
        InstallableRecipeJar jar = resolve(repository, "greetings", log, downloaded, new ArrayList<>());

        // Three recipes are expected: the declarative com.example.Greetings from the jar's YAML
        // and the two recipe classes. The names are sorted so the check does not depend on the
        // order getRecipes returns.
        assertEquals(List.of("com.example.Greetings", "com.example.recipes.ChangeGreeting", "com.example.recipes.Tidy"),
                jar.getRecipes().stream().map(Recipe::getName).sorted().collect(Collectors.toList()));
        assertEquals("com.example:greetings:1.0", jar.getRecipeGav().toString());
        assertEquals(repository.url().toString(), jar.getRecipeGav().getRepository());
        // Only the recipe jar and its compile dependency letters are downloaded, greetings first;
        // the test-scoped junit dependency is not.
        assertEquals(List.of("com.example:greetings:1.0", "com.example:letters:1.0"),
                downloaded.stream().map(Object::toString).collect(Collectors.toList()));
        Path cache = ConfigurationDirectory.dotModerne("maven-cache");
        assertTrue(Files.exists(cache.resolve("com/example/greetings/1.0/greetings-1.0.jar")));
        assertTrue(Files.exists(cache.resolve("com/example/letters/1.0/letters-1.0.jar")));
        // One URL for each downloaded jar: greetings and letters.
        assertEquals(2, jar.getClassLoader().getURLs().length);
        assertTrue(log.toString().contains("All poms resolved, downloading jars."), log.toString());
        // the YAML recipe's list was filled from the jar's recipe class, with the option it sets
        Recipe greetings = jar.getRecipes().stream().filter(r -> r.getName().equals("com.example.Greetings")).findFirst().get();
        assertEquals("Hello", greetings.getRecipeList().get(0).getDescriptor().getOptions().get(0).getValue());
    }

    @Test
    void missingArtifactIsReportedWithTheRepositoriesTried() throws Exception {
        StringWriter log = new StringWriter();
        List<String> failed = new ArrayList<>();
        MavenDownloadingException e = assertThrows(MavenDownloadingException.class,
                () -> resolve(repository, "farewells", log, new ArrayList<>(), failed));

        assertTrue(e.getMessage().startsWith("Unable to download POM: com.example:farewells:1.0"), e.getMessage());
        assertEquals(1, failed.size());
        assertTrue(failed.get(0).contains(repository.url() + "com/example/farewells/1.0/farewells-1.0.pom"), failed.get(0));
        assertTrue(log.toString().contains("Failed to download pom for com.example:farewells:1.0 from any of:"), log.toString());
    }
}
