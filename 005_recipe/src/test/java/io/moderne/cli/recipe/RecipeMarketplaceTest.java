/*
 * Tests RecipeMarketplace against a fresh index for each test. setUp points the configuration root
 * at a folder whose path has a space, then installs the served greetings jar under job-1. The
 * tests search, list, group and uninstall that install, and load recipes with options from both
 * jar and YAML sources. They also cover the run index written when recipe indexing is on,
 * reinstalling the same YAML, and merging a second saved index. tearDown closes the repository
 * after every test.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.Recipe;
import org.dorlerio.config.CategoryTree;
import org.dorlerio.config.DeclarativeRecipe;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.config.YamlResourceLoader;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipeMarketplaceTest {
    static final String GREETING = "com.example.recipes.ChangeGreeting";

    @TempDir
    Path temp;
    RecipeRepository repository;
    Path index;
    RecipeMarketplace marketplace;

    @BeforeEach
    void setUp() throws Throwable {
        // a space in the path must survive the class path stored in the index
        ConfigurationDirectory.setRootDir(temp.resolve("with space/cli"));
        repository = new RecipeRepository(temp.resolve("repo"));
        index = temp.resolve("index");
        marketplace = new RecipeMarketplace(index);
        marketplace.install(RecipeResolverTest.resolve(repository, "greetings", new StringWriter(), new ArrayList<>(),
                new ArrayList<>()), "job-1", index);
    }

    @AfterEach
    void tearDown() {
        repository.close();
    }

    private static List<String> names(Collection<RecipeDescriptor> descriptors) {
        return descriptors.stream().map(RecipeDescriptor::getName).sorted().collect(Collectors.toList());
    }

    /**
     * Counts this process's open file descriptors whose link target lies under dir by reading
     * /proc/self/fd, so it needs a Linux /proc; links that vanish or cannot be read count as
     * closed.
     */
    private static long openFilesUnder(Path dir) throws Exception {
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(dir);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        }
    }

    private static Object option(Recipe recipe, String name) {
        return recipe.getDescriptor().getOptions().stream().filter(o -> o.getName().equals(name))
                .findFirst().map(OptionDescriptor::getValue).orElseThrow();
    }

    @Test
    void installedJarIsFoundListedAndUninstalled() throws Exception {
        // assertInstalled passes once something is installed and throws CommandException after
        // clear.
        marketplace.assertInstalled();
        RecipeDescriptor greeting = marketplace.findRecipe(GREETING);
        assertEquals("Change greeting", greeting.getDisplayName());
        assertEquals(Set.of("greeting", "letters"), greeting.getTags());
        assertEquals(List.of("greeting", "names"), greeting.getOptions().stream().map(OptionDescriptor::getName).collect(Collectors.toList()));
        // The search for greeting matches the YAML recipe com.example.Greetings as well as the
        // class recipe, and names sorts the results.
        assertEquals(List.of("com.example.Greetings", GREETING), names(marketplace.findRecipes("greeting", 10)));
        // qualifyRecipeId expands the short name Tidy to the full recipe name.
        assertEquals(List.of("com.example.recipes.Tidy"), names(marketplace.qualifyRecipeId("Tidy")));
        // toRealPath gives the index path in the same resolved form as the descriptor links, so
        // the prefix check can match.
        assertEquals(0, openFilesUnder(index.toRealPath()), "searches close their index readers");

        // Only the artifact id of this coordinate is used, for the uninstall below.
        ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(repository.root.toString(), "com.example", "greetings", "1.0", null);
        Map.Entry<ResolvedGroupArtifactVersion, Integer> count = marketplace.countByArtifact().entrySet().iterator().next();
        assertEquals("com.example:greetings:1.0", count.getKey().toString());
        // The one artifact supplies three recipes: ChangeGreeting, Tidy and com.example.Greetings.
        assertEquals(3, count.getValue());
        assertEquals(3, marketplace.listByArtifact().values().iterator().next().size());
        RecipeDeployment deployment = marketplace.listDeployments().get(0);
        assertEquals(List.of("job-1", "1.0", "greetings"), List.of(deployment.getJobId(), deployment.getRequestedVersion(), deployment.getGav().getArtifactId()));
        assertEquals(1, marketplace.listDeployments().size());

        CategoryTree.Root<GroupArtifact> tree = marketplace.categoryTree();
        // Recipes are reached by the package segments of their names, and the artifact is listed
        // as a group one level up.
        assertEquals(List.of(GREETING, "com.example.recipes.Tidy"), names(tree.getSubtree("com", "example", "recipes").getRecipes()));
        assertEquals(Set.of(new GroupArtifact("com.example", "greetings")), tree.getSubtree("com", "example").getGroups());

        // Uninstalling by group and artifact removes the recipes from lookup and the counts; clear
        // then empties the marketplace.
        marketplace.uninstall("com.example", gav.getArtifactId());
        assertNull(marketplace.findRecipe(GREETING));
        assertTrue(marketplace.countByArtifact().isEmpty());
        marketplace.clear();
        assertThrows(CommandException.class, marketplace::assertInstalled);
    }

    @Test
    void loadsJarRecipeWithOptionsFromItsOwnClassLoader() {
        RunnableRecipe runnable = marketplace.load(GREETING, Map.of("greeting", "Hi", "names", "Ann,Bob"));
        // The recipe's class comes from the class loader returned alongside it.
        assertSame(runnable.getClassLoader(), runnable.getRecipe().getClass().getClassLoader());
        assertEquals("Hi", option(runnable.getRecipe(), "greeting"));
        // The comma-separated names option becomes a list of two strings.
        assertEquals(List.of("Ann", "Bob"), option(runnable.getRecipe(), "names"));

        Recipe yaml = marketplace.load("com.example.Greetings", Map.of()).getRecipe();
        // The first sub-recipe of the YAML recipe carries the greeting Hello set in its YAML.
        assertEquals("Hello", option(yaml.getRecipeList().get(0), "greeting"));
        // An unknown recipe name throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> marketplace.load("com.example.Nothing", Map.of()));
    }

    @Test
    void indexedEnvironmentIsWrittenOnceAndReadByTheNextLoad() {
        // With recipe indexing on, load writes a run index named after the recipe into the runs
        // folder under .moderne.
        marketplace.setFeatureIndexRecipes(true).load(GREETING, Map.of());
        Path runIndex = ConfigurationDirectory.dotModerne("runs").resolve(GREETING + ".json");
        assertTrue(Files.exists(runIndex));

        // A new marketplace on the same index loads through that run index and still applies the
        // options it is given.
        RunnableRecipe again = new RecipeMarketplace(index).setFeatureIndexRecipes(true).load(GREETING, Map.of("greeting", "Hey"));
        assertEquals("Hey", option(again.getRecipe(), "greeting"));
    }

    @Test
    void reinstalledYamlKeepsOneCopyAndRecipesWithoutOptionsHaveNone() throws Exception {
        Path yaml = temp.resolve("welcome.yml");
        Files.writeString(yaml, "type: specs.dorlerio.org/v1beta/recipe\nname: com.example.Welcome\ndisplayName: Welcome\n" +
                                "recipeList:\n  - " + GREETING + ":\n      greeting: Howdy\n  - com.example.recipes.Tidy\n");
        List<RecipeDescriptor> descriptors;
        try (InputStream in = Files.newInputStream(yaml)) {
            descriptors = new YamlResourceLoader(in, yaml.toUri()).listRecipes().stream().map(Recipe::getDescriptor).collect(Collectors.toList());
        }
        // Installing the same YAML twice must leave one copy, which is why qualifyRecipeId below
        // returns a single Welcome.
        marketplace.installYaml(yaml, descriptors, index);
        marketplace.installYaml(yaml, descriptors, index);

        assertEquals(List.of("com.example.Welcome"), names(marketplace.qualifyRecipeId("Welcome")));
        Recipe welcome = marketplace.load("com.example.Welcome", Map.of()).getRecipe();
        assertTrue(welcome instanceof DeclarativeRecipe);
        // The sub-recipes keep the options and the order given in the YAML.
        assertEquals("Howdy", option(welcome.getRecipeList().get(0), "greeting"));
        assertEquals("com.example.recipes.Tidy", welcome.getRecipeList().get(1).getName());

        RecipeDescriptor tidy = marketplace.findRecipe("com.example.recipes.Tidy");
        // Tidy declares no option fields or tags, so both come back as empty collections, not
        // null.
        assertTrue(tidy.getOptions().isEmpty(), tidy.getOptions().toString());
        assertTrue(tidy.getTags().isEmpty(), tidy.getTags().toString());
    }

    @Test
    void savedIndexIsMergedIntoTheMarketplace() throws Exception {
        Path other = temp.resolve("other-index");
        Path yaml = temp.resolve("bye.yml");
        Files.write(yaml, "type: specs.dorlerio.org/v1beta/recipe\nname: com.example.Bye\ndisplayName: Bye\n".getBytes(StandardCharsets.UTF_8));
        // A separate marketplace writes a second index that holds only the declarative recipe
        // com.example.Bye.
        new RecipeMarketplace(other).installYaml(yaml, List.of(new DeclarativeRecipe("com.example.Bye", "Bye", "", Set.of(),
                null, null, false, List.of()).getDescriptor()), other);

        // Saving the other index into this marketplace makes Bye findable while the greetings
        // recipes stay.
        marketplace.save(other);
        assertEquals("Bye", marketplace.findRecipe("com.example.Bye").getDisplayName());
        assertEquals(GREETING, marketplace.findRecipe(GREETING).getName());
    }
}
