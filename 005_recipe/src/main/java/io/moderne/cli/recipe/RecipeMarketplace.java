/*
 * Keeps a Lucene full-text index of installed recipes and turns its entries back into runnable
 * recipes. The install methods write one document per recipe with shared fields from
 * recipeDocument, plus source-specific fields: YAML text, a "nupkg" or "npm" marker, or a
 * newline-joined jar classpath. The search methods rebuild lightweight descriptors from stored
 * fields. load reads the marker fields to pick a loader, and the loaders go through the shared
 * class-loader and environment caches and then applyOptions. The listing methods and categoryTree
 * read every document and group it by the artifact coordinates that mapRecipeArtifact rebuilds.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.Links;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.DotNet;
import io.moderne.cli.config.Node;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.recipe.RecipeClassLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.config.CategoryTree;
import org.dorlerio.config.DeclarativeRecipe;
import org.dorlerio.config.Environment;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.csharp.remote.DotNetRemotingServerEngine;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.maven.tree.GroupArtifact;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;
import org.dorlerio.remote.InstallableRemotingRecipe;
import org.dorlerio.remote.RemotingRecipe;
import org.dorlerio.remote.javascript.JavaScriptRemotingServerEngine;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NIOFSDirectory;

/**
 * One instance owns one index location plus the runtimes used for remote recipes. Its caches only
 * grow, so the same coordinates give back the same class loader and environment for the life of
 * the object.
 */
public class RecipeMarketplace {
    /**
     * The same analyzer is used to write TextFields and to parse queries in findRecipes, so
     * indexed tokens and query tokens are stemmed alike; changing it means the index has to be
     * rebuilt.
     */
    public static final Analyzer ANALYZER = new EnglishAnalyzer();

    /**
     * Index directory read by every query method; uninstall resolves it against the configuration
     * directory, so a relative value is treated as relative to that directory there.
     */
    public final Path recipeIndexFile;
    public final DotNet dotNet;
    public final Node node;
    /**
     * Passed as the log file path to the .NET and JavaScript remoting engines; the no-argument and
     * path-only constructors set it to null.
     */
    public final @Nullable Path buildLog;
    /**
     * When set, createEnvironment reads and writes a per-recipe JSON index under the "runs"
     * directory instead of always scanning the class loader.
     */
    public boolean featureIndexRecipes;
    /**
     * Shared mapper used only by applyOptions to parse a list-typed option string as one CSV row.
     */
    private static final CsvMapper csvMapper = new CsvMapper();

    /**
     * Only checks that the index path exists, not that it holds any documents.
     */
    public void assertInstalled() {
        if (!Files.exists(recipeIndexFile)) {
            throw new CommandException("No recipes are installed", Ansi.ansi()
                    .render("Run @|bold mod config recipes|@ to configure the recipe catalog")
                    .toString());
        }
    }

    /**
     * Uses the "recipe.index.v4" entry under the configuration directory as the index location.
     */
    public RecipeMarketplace(DotNet dotNet, Node node, Path buildLog) {
        this(ConfigurationDirectory.dotModerne().resolve("recipe.index.v4"), dotNet, node, buildLog);
    }

    /**
     * Uses the default index location and bare "dotnet" and "node" commands, which are presumably
     * resolved from the PATH; no build log is set.
     */
    public RecipeMarketplace() {
        this(ConfigurationDirectory.dotModerne().resolve("recipe.index.v4"),
                new DotNet(Collections.singletonList(Paths.get("dotnet"))),
                new Node(Collections.singletonList(Paths.get("node"))),
                null);
    }

    /**
     * @param recipeIndexFile Directory that Lucene will use to store its index files.
     */
    public RecipeMarketplace(Path recipeIndexFile) {
        // Same defaults as the no-argument constructor, but with a caller-chosen index directory.
        this(recipeIndexFile,
                new DotNet(Collections.singletonList(Paths.get("dotnet"))),
                new Node(Collections.singletonList(Paths.get("node"))),
                null);
    }

    public RecipeMarketplace(Path recipeIndexFile, DotNet dotNet, Node node, @Nullable Path buildLog) {
        this.recipeIndexFile = recipeIndexFile;
        this.dotNet = dotNet;
        this.node = node;
        this.buildLog = buildLog;
    }

    /**
     * Returns this so the flag can be set in a chain right after construction.
     */
    public RecipeMarketplace setFeatureIndexRecipes(boolean featureIndexRecipes) {
        this.featureIndexRecipes = featureIndexRecipes;
        return this;
    }

    /**
     * The "id" field is an untokenized StringField, so this is an exact, case-sensitive match on
     * the full recipe name; a null id returns null without opening the index.
     */
    public @Nullable RecipeDescriptor findRecipe(@Nullable String recipeId) {
        if (recipeId == null) {
            return null;
        }
        try {
            // With a limit of 1, findFirst sees at most one hit; if no document has the id, the
            // result is null rather than an exception.
            return findRecipesInternal(new TermQuery(new Term("id", recipeId)), 1).stream().findFirst().orElse(null);
        } catch (IOException e) {
            throw new CommandException("Failed to perform recipe search query", e);
        }
    }

    /**
     * The query string uses classic Lucene syntax over the short name, display name and tags,
     * parsed with ANALYZER so it matches how those fields were indexed; a syntax error becomes a
     * CommandException.
     */
    public List<RecipeDescriptor> findRecipes(String queryString, int limit) {
        try {
            return findRecipesInternal(
                    new MultiFieldQueryParser(new String[]{"shortName", "displayName", "tags"}, ANALYZER).parse(queryString),
                    limit
            );
        } catch (IOException | ParseException e) {
            throw new CommandException("Failed to perform recipe search query", e);
        }
    }

    /**
     * Runs the query against a freshly opened reader and rebuilds a lightweight descriptor from
     * stored fields only; examples, data tables and nested recipes are always empty here. The
     * reader is closed before returning.
     */
    private List<RecipeDescriptor> findRecipesInternal(Query query, int limit) throws IOException {
        // A new reader is opened on each call and closed by try-with-resources, so each search
        // sees the index as committed at that moment.
        try (IndexReader indexReader = open()) {
            IndexSearcher searcher = new IndexSearcher(indexReader);
            TopDocs topDocs = searcher.search(query, limit);
            List<RecipeDescriptor> recipes = new ArrayList<>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);

                List<OptionDescriptor> options = new ArrayList<>();
                String optionsStr = doc.getField("options").stringValue();
                if (StringUtils.isNotEmpty(optionsStr)) {
                    // The limit Integer.MAX_VALUE keeps trailing empty strings so the three option
                    // arrays stay aligned by index; recipeDocument joins names and required flags
                    // with spaces and display names with "|".
                    String[] optionsName = optionsStr.split(" ", Integer.MAX_VALUE);
                    String[] optionsRequired = doc.getField("optionsRequired").stringValue().split(" ", Integer.MAX_VALUE);
                    String[] optionsDisplayName = doc.getField("optionsDisplayName").stringValue().split("\\|", Integer.MAX_VALUE);
                    for (int i = 0; i < optionsName.length; i++) {
                        // A blank display name falls back to the option name; for example, options
                        // "a b" with display names "|Second" give display names "a" and "Second".
                        String displayName = StringUtils.isBlank(optionsDisplayName[i]) ? optionsName[i] : optionsDisplayName[i];
                        // Option types, descriptions and values are not stored in the index, so
                        // they come back empty or null here.
                        options.add(new OptionDescriptor(optionsName[i], "", displayName, null, null, null, Boolean.parseBoolean(optionsRequired[i]), null));
                    }
                }
                // Examples, data tables, nested recipes and similar lists are always empty here;
                // only fields stored by recipeDocument are restored.
                RecipeDescriptor recipeDescriptor = new RecipeDescriptor(
                        doc.getField("id").stringValue(),
                        doc.getField("displayName").stringValue(),
                        doc.getField("description").stringValue(),
                        Arrays.stream(doc.getField("tags").stringValue().split(" ")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()),
                        null,
                        options,
                        Collections.emptyList(),
                        Collections.emptyList(),
                        Collections.emptyList(),
                        Collections.emptyList(),
                        Collections.emptyList(),
                        doc.getField("source") == null ? URI.create("lucene") : URI.create(doc.getField("source").stringValue())
                );
                recipes.add(recipeDescriptor);
            }
            return recipes;
        }
    }

    /**
     * Class loaders cached by resolved coordinates; the first artifact list seen for given
     * coordinates is the one used for them from then on.
     */
    private final Map<ResolvedGroupArtifactVersion, RecipeClassLoader> recipeClassLoaders = new ConcurrentHashMap<>();
    /**
     * Shared by both environment overloads, so whichever overload runs first for given coordinates
     * decides which cached Environment later callers get.
     */
    private final Map<ResolvedGroupArtifactVersion, Environment> environments = new ConcurrentHashMap<>();

    /**
     * The recipe jar is the artifact whose absolute path contains the coordinates as directories,
     * and all other artifacts become its dependencies. For example, group "org.example" and
     * artifact "demo" look for "org/example/demo/" on a system that uses "/" as separator. If
     * creation fails, ConcurrentHashMap records no entry, so a later call tries again.
     */
    public Environment environment(ResolvedGroupArtifactVersion gav, List<Path> artifacts, RecipeClassLoader classLoader) {
        return environments.computeIfAbsent(gav, newGav -> {
            try {
                String artifactPath = newGav.getGroupId().replace(".", File.separator) +
                        File.separator + newGav.getArtifactId() + File.separator;
                return Environment.builder()
                        .scanJar(artifacts.stream()
                                        .filter(a -> a.toAbsolutePath().toString().contains(artifactPath))
                                        .findFirst()
                                        .orElseThrow(() -> new IllegalStateException("Failed to find recipe artifact in " + artifacts)),
                                artifacts.stream()
                                        .filter(a -> !a.toAbsolutePath().toString().contains(artifactPath))
                                        .collect(Collectors.toList()),
                                classLoader)
                        .build();
            } catch (Throwable t) {
                throw new IllegalArgumentException("Failed to load recipe environment", t);
            }
        });
    }

    /**
     * Scans the whole class loader rather than one jar; used by createEnvironment, which has no
     * artifact list at hand.
     */
    public Environment environment(ResolvedGroupArtifactVersion gav, RecipeClassLoader classLoader) {
        return environments.computeIfAbsent(gav, newGav -> {
            try {
                return Environment.builder()
                        .scanClassLoader(classLoader)
                        .build();
            } catch (Throwable t) {
                throw new IllegalArgumentException("Failed to load recipe environment", t);
            }
        });
    }

    /**
     * The artifacts argument is used only the first time given coordinates are seen; later calls
     * return the cached loader whatever list they pass.
     */
    public RecipeClassLoader recipeClassLoader(ResolvedGroupArtifactVersion gav, List<Path> artifacts) {
        return recipeClassLoaders.computeIfAbsent(gav, unused -> new RecipeClassLoader(artifacts));
    }

    /**
     * Replaces any earlier install of the same file: documents with an empty recipeGroup and the
     * file's canonical path as recipeArtifact are deleted first, and then one document per recipe
     * is appended.
     */
    public void installYaml(Path yaml, Collection<RecipeDescriptor> recipes, Path recipeIndex) {
        try {
            // uninstall writes to this.recipeIndexFile resolved against the configuration
            // directory, while the documents below go to the recipeIndex argument.
            uninstall("", yaml.toFile().getCanonicalFile().toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            for (RecipeDescriptor recipe : recipes) {
                Document document = recipeDocument(recipe);
                // Every recipe document carries the full file text; load treats the presence of
                // this field as the YAML marker and parses it back in loadIndependentYamlRecipe.
                document.add(new TextField("yaml", new String(Files.readAllBytes(yaml), StandardCharsets.UTF_8), Field.Store.YES));
                // An empty group plus the canonical file path is the key that the uninstall call
                // above matches on.
                document.add(new StringField("recipeGroup", "" , Field.Store.YES));
                String artifactId = yaml.toFile().getCanonicalFile().toString();
                document.add(new StringField("recipeArtifact", artifactId, Field.Store.YES));
                writer.addDocument(document);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Appends one document per recipe of a NuGet package; existing documents for the package are
     * not removed here. The cached run indexes are cleared first so createEnvironment will not
     * reuse one built before this install.
     */
    public void installNupkg(GroupArtifactVersion gav, InstallableRemotingRecipe recipes, String jobId, Path recipeIndex) {
        deleteRecipeIndex();
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            // Remote packages have no jar classpath, so the dependencies field is stored empty.
            String dependencies = "";

            for (Recipe recipe : recipes.getRecipes()) {
                try {
                    Document document = recipeDocument(recipe.getDescriptor());
                    document.add(new TextField("jobId", jobId, Field.Store.YES));
                    // Marker field that load checks to send the recipe to loadNupkgPackagedRecipe.
                    document.add(new StringField("nupkg", "true", Field.Store.YES));
                    document.add(new TextField("requestedVersion", gav.getVersion(), Field.Store.YES));
                    document.add(new TextField("dependencies", dependencies, Field.Store.YES));
                    document.add(new StringField("repository", recipes.getRecipePV().getRepository() == null ? "" :
                            recipes.getRecipePV().getRepository().toString(), Field.Store.YES));
                    document.add(new StringField("recipeGroup", gav.getGroupId(), Field.Store.YES));
                    document.add(new StringField("recipeArtifact", recipes.getRecipePV().getPackageId(), Field.Store.YES));

                    if (StringUtils.isNotEmpty(recipes.getRecipePV().getVersion())) {
                        document.add(new StringField("recipeVersion", recipes.getRecipePV().getVersion(), Field.Store.YES));
                    }
                    // Stored so loadNupkgPackagedRecipe and findRecipesInternal can rebuild the
                    // descriptor's source URI.
                    document.add(new TextField("source", recipe.getDescriptor().getSource().toString(), Field.Store.YES));

                    writer.addDocument(document);
                } catch (IOException e) {
                    // IOException is rethrown unchanged so the outer catch wraps it as
                    // UncheckedIOException; any other failure is reported with the recipe's name.
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalArgumentException("Unable to add recipe " + recipe.getName() + " to search index", t);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes each entry directly in the "runs" directory under the configuration directory, which
     * is where createEnvironment stores per-recipe JSON indexes. File.delete results are ignored,
     * and requireNonNull throws a NullPointerException if listFiles returns null, for example when
     * the directory does not exist.
     */
    private static void deleteRecipeIndex() {
        for (File recipe : Objects.requireNonNull(ConfigurationDirectory.dotModerne("runs").toFile().listFiles())) {
            recipe.delete();
        }
    }

    /**
     * Same flow as installNupkg, but marks documents with "npm" so load sends them to
     * loadNpmPackagedRecipe.
     */
    public void installNpm(GroupArtifactVersion gav, InstallableRemotingRecipe recipes, String jobId, Path recipeIndex) {
        deleteRecipeIndex();
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            // Stored empty; loadNpmPackagedRecipe drops empty entries, so this gives an empty
            // artifact list for the class loader.
            String dependencies = "";

            for (Recipe recipe : recipes.getRecipes()) {
                try {
                    Document document = recipeDocument(recipe.getDescriptor());
                    document.add(new TextField("jobId", jobId, Field.Store.YES));
                    document.add(new StringField("npm", "true", Field.Store.YES));
                    document.add(new TextField("requestedVersion", gav.getVersion(), Field.Store.YES));
                    document.add(new TextField("dependencies", dependencies, Field.Store.YES));
                    document.add(new StringField("repository", recipes.getRecipePV().getRepository() == null ? "" :
                            recipes.getRecipePV().getRepository().toString(), Field.Store.YES));
                    document.add(new StringField("recipeGroup", gav.getGroupId(), Field.Store.YES));
                    document.add(new StringField("recipeArtifact", recipes.getRecipePV().getPackageId(), Field.Store.YES));

                    if (StringUtils.isNotEmpty(recipes.getRecipePV().getVersion())) {
                        document.add(new StringField("recipeVersion", recipes.getRecipePV().getVersion(), Field.Store.YES));
                    }
                    document.add(new TextField("source", recipe.getDescriptor().getSource().toString(), Field.Store.YES));

                    writer.addDocument(document);
                } catch (IOException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalArgumentException("Unable to add recipe " + recipe.getName() + " to search index", t);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Appends one document per recipe in the jar, with the jar's full classpath and coordinates,
     * after clearing cached run indexes. Nothing already in the index is deleted here.
     */
    public void install(InstallableRecipeJar recipes, String jobId, Path recipeIndex) {
        deleteRecipeIndex();

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        ResolvedGroupArtifactVersion gav = recipes.getRecipeGav();
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndex), indexWriterConfig)) {
            // Class path URLs are joined with newlines as decoded paths, so the entries can later
            // be read back as paths. For example, "file:/C:/with%20space/x.jar" is stored as
            // "/C:/with space/x.jar".
            String dependencies = Arrays.stream(recipes.getClassLoader().getURLs())
                    .map(url -> URI.create(url.toString()).getPath())
                    .collect(Collectors.joining("\n"));

            for (Recipe recipe : recipes.getRecipes()) {
                try {
                    Document document = recipeDocument(recipe.getDescriptor());
                    document.add(new TextField("jobId", jobId, Field.Store.YES));
                    document.add(new TextField("requestedVersion", recipes.getRequestedVersion(), Field.Store.YES));
                    document.add(new TextField("dependencies", dependencies, Field.Store.YES));
                    // With a blank group the field is left out entirely; mapRecipeArtifact reads a
                    // missing group as "".
                    if (!StringUtils.isBlank(recipes.getRecipeGav().getGroupId())) {
                        document.add(new StringField("recipeGroup", gav.getGroupId(), Field.Store.YES));
                    }
                    // A null repository is stored as ""; mapRecipeArtifact turns a blank
                    // repository back into null.
                    document.add(new StringField("repository", gav.getRepository() == null ? "" : gav.getRepository(), Field.Store.YES));

                    document.add(new StringField("recipeArtifact", gav.getArtifactId(), Field.Store.YES));
                    // Version fields are added only when non-empty; mapRecipeArtifact turns a
                    // missing version into "" and leaves a missing dated snapshot version as null.
                    if (StringUtils.isNotEmpty(gav.getVersion())) {
                        document.add(new StringField("recipeVersion", gav.getVersion(), Field.Store.YES));
                    }
                    if (StringUtils.isNotEmpty(gav.getDatedSnapshotVersion())) {
                        document.add(new StringField("recipeDatedSnapshotVersion", gav.getDatedSnapshotVersion(), Field.Store.YES));
                    }
                    writer.addDocument(document);
                } catch (IOException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IllegalArgumentException("Unable to add recipe " + recipe.getName() + " to search index", t);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Builds the fields every install path shares; the install methods add the source-specific
     * fields.
     */
    private static Document recipeDocument(RecipeDescriptor descriptor) {
        Document document = new Document();
        // Indexed untokenized, so findRecipe, load and uninstall-style term queries need the exact
        // full name.
        document.add(new StringField("id", descriptor.getName(), Field.Store.YES));
        String reverseName = new StringBuilder(descriptor.getName()).reverse().toString();
        // Lucene prefix queries only match the start of a term, so storing the reversed name lets
        // qualifyRecipeId match on the end of the name.
        document.add(new StringField("reverseId", reverseName, Field.Store.YES));

        String[] parts = descriptor.getName().split("\\.");
        // Last dot-separated segment, for example "org.example.FindThing" gives "FindThing"; a
        // name without dots is used whole.
        document.add(new TextField("shortName", parts[parts.length - 1], Field.Store.YES));

        document.add(new TextField("displayName", descriptor.getDisplayName(), Field.Store.YES));
        // A null description is stored as "", so findRecipesInternal always finds a stored value.
        document.add(new TextField("description", descriptor.getDescription() == null ? "" : descriptor.getDescription(), Field.Store.YES));
        document.add(new TextField("tags", String.join(" ", descriptor.getTags()), Field.Store.YES));
        // These three fields must stay in the same option order and use the same separators that
        // findRecipesInternal and the remote loaders split on: spaces for names and flags, "|" for
        // display names.
        document.add(new TextField("options", descriptor.getOptions().stream().map(OptionDescriptor::getName).collect(Collectors.joining(" ")), Field.Store.YES));
        document.add(new TextField("optionsRequired", descriptor.getOptions().stream().map(opt -> Boolean.toString(opt.isRequired())).collect(Collectors.joining(" ")), Field.Store.YES));
        document.add(new TextField("optionsDisplayName", descriptor.getOptions().stream().map(OptionDescriptor::getDisplayName).collect(Collectors.joining("|")), Field.Store.YES));
        return document;
    }

    /**
     * Returns every recipe whose full id ends with the given text, with no limit. For example,
     * "FindThing" reversed is "gnihTdniF", which is a prefix of the reversed
     * "org.example.FindThing", but also of the reversed "org.example.MyFindThing".
     */
    public List<RecipeDescriptor> qualifyRecipeId(String recipeId) {
        try {
            //Reverse the name, as we can only do prefix searches
            String reverseName = new StringBuilder(recipeId).reverse().toString();
            return findRecipesInternal(new PrefixQuery(new Term("reverseId", reverseName)), Integer.MAX_VALUE);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed trying to qualify recipe " + recipeId, e);
        }
    }

    /**
     * Checks existence first so a missing index gives a CommandException with setup guidance
     * instead of a Lucene exception; callers own and must close the returned reader.
     */
    private DirectoryReader open() throws IOException {
        if (!Files.exists(recipeIndexFile)) {
            throw new CommandException("Recipe index does not exist at " + Links.link(recipeIndexFile), Ansi.ansi()
                    .render("Run @|bold mod config recipes moderne sync|@ to establish the index")
                    .toString());
        }
        return DirectoryReader.open(new NIOFSDirectory(recipeIndexFile));
    }

    /**
     * Each install id gets its own directory under the configuration directory's "recipes"
     * location.
     */
    public static Path installDir(String installId) {
        return ConfigurationDirectory.dotModerne("recipes", installId);
    }

    /**
     * Both group and artifact must match exactly, because the fields are untokenized StringFields;
     * documents without a recipeGroup field, such as jar installs with a blank group, are never
     * matched.
     */
    public void uninstall(String groupId, String artifactId) {
        //resolve a relative index path against the configuration directory
        Path recipeIndexFile = ConfigurationDirectory.dotModerne().resolve(this.recipeIndexFile);

        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndexFile), indexWriterConfig)) {
            BooleanQuery.Builder queryBuilder = new BooleanQuery.Builder();
            queryBuilder.add(new TermQuery(new Term("recipeGroup", groupId)), BooleanClause.Occur.MUST);
            queryBuilder.add(new TermQuery(new Term("recipeArtifact", artifactId)), BooleanClause.Occur.MUST);
            // Deletions become visible once the writer is closed by try-with-resources.
            writer.deleteDocuments(queryBuilder.build());
        } catch (IOException e) {
            throw new CommandException("Failed to uninstall an existing recipe artifact.", e,
                    "The recipe marketplace may be corrupt. Delete " + Links.link(recipeIndexFile) + " and reinstall.");
        }
    }

    /**
     * Merges every document of a prebuilt index directory into this index; nothing is
     * deduplicated, so saving the same index twice doubles its documents.
     */
    public void save(Path recipePreIndexFile) {
        IndexWriterConfig indexWriterConfig = new IndexWriterConfig(ANALYZER);
        indexWriterConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        try (FSDirectory recipePreIndexDir = FSDirectory.open(recipePreIndexFile);
             IndexWriter writer = new IndexWriter(new NIOFSDirectory(recipeIndexFile), indexWriterConfig)) {
            writer.addIndexes(recipePreIndexDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A plain file is deleted directly; a directory is walked and deleted deepest first.
     */
    public void clear() {
        try {
            if (!Files.isDirectory(recipeIndexFile)) {
                Files.deleteIfExists(recipeIndexFile);
            } else {
                try (Stream<Path> paths = Files.walk(recipeIndexFile)) {
                    // Reverse order puts children before their parents, so each directory is
                    // already empty when its own delete runs; failed deletes are silently ignored.
                    paths.sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Counts indexed recipe documents per artifact; returns an empty map if the index path is
     * missing.
     */
    public Map<ResolvedGroupArtifactVersion, Integer> countByArtifact() {
        if (!Files.exists(recipeIndexFile)) {
            return Collections.emptyMap();
        }
        // Sorted by group, artifact, then version; two coordinates that differ only in repository
        // or dated snapshot version compare equal and so share one count.
        Map<ResolvedGroupArtifactVersion, Integer> status = new TreeMap<>(Comparator
                .comparing(ResolvedGroupArtifactVersion::getGroupId)
                .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                .thenComparing(ResolvedGroupArtifactVersion::getVersion));

        for (Document doc : retrieveRecipeDocs()) {
            ResolvedGroupArtifactVersion artifact = mapRecipeArtifact(doc);
            // Starts a count at 1 on first sight; for example, three documents from one jar give
            // 3.
            status.compute(artifact, (g, n) -> n == null ? 1 : n + 1);
        }

        return status;
    }

    /**
     * Groups minimal descriptors (id, display name, description) under the same three-part
     * ordering used by countByArtifact.
     */
    public Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> listByArtifact() {
        if (!Files.exists(recipeIndexFile)) {
            return Collections.emptyMap();
        }
        Map<ResolvedGroupArtifactVersion, List<RecipeDescriptor>> descriptors = new TreeMap<>(Comparator
                .comparing(ResolvedGroupArtifactVersion::getGroupId)
                .thenComparing(ResolvedGroupArtifactVersion::getArtifactId)
                .thenComparing(ResolvedGroupArtifactVersion::getVersion));
        for (Document doc : retrieveRecipeDocs()) {
            ResolvedGroupArtifactVersion artifact = mapRecipeArtifact(doc);
            RecipeDescriptor recipe = new RecipeDescriptor(
                    doc.get("id"), doc.get("displayName"), doc.get("description"), Collections.emptySet(), null,
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), URI.create("recipe-artifact"));
            descriptors.computeIfAbsent(artifact, g -> new ArrayList<>()).add(recipe);
        }
        return descriptors;
    }

    /**
     * One deployment per install job, built from the job id, requested version and coordinates
     * that every recipe document of an install repeats.
     */
    public List<RecipeDeployment> listDeployments() {
        if (!Files.exists(recipeIndexFile)) {
            return Collections.emptyList();
        }
        List<Document> docs = retrieveRecipeDocs();
        // A HashSet, so documents whose deployments are equal under RecipeDeployment's equals are
        // listed once; the result order is not defined.
        Collection<RecipeDeployment> deployments = new HashSet<>(docs.size());
        for (Document doc : docs) {
            if (doc.get("yaml") != null) {
                // Yaml recipes do not have a job id, so ignore them
                continue;
            }
            deployments.add(new RecipeDeployment(doc.get("jobId"), doc.get("requestedVersion"), mapRecipeArtifact(doc)));
        }
        return new ArrayList<>(deployments);
    }

    /**
     * Rebuilds coordinates from stored fields, trimming group and artifact; a blank repository
     * becomes null and a missing version becomes "".
     */
    private static ResolvedGroupArtifactVersion mapRecipeArtifact(Document doc) {
        return new ResolvedGroupArtifactVersion(
                StringUtils.isBlank(doc.get("repository")) ? null : doc.get("repository"),
                StringUtils.isBlank(doc.get("recipeGroup")) ? "" : doc.get("recipeGroup").trim(),
                doc.get("recipeArtifact").trim(),
                doc.get("recipeVersion") == null ? "" : doc.get("recipeVersion"),
                doc.get("recipeDatedSnapshotVersion")
        );
    }

    /**
     * Dispatches on the first document with this exact id: YAML text wins, then the "nupkg"
     * marker, then "npm", and anything else is loaded from its jar classpath. The reader is closed
     * before a missing id ends in IllegalArgumentException.
     */
    public RunnableRecipe load(String recipeId, Map<String, Object> recipeOptions) {
        try (DirectoryReader indexReader = open()) {
            Query query = new TermQuery(new Term("id", recipeId));
            IndexSearcher searcher = new IndexSearcher(indexReader);
            TopDocs topDocs = searcher.search(query, 1);
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.doc(scoreDoc.doc);
                if (doc.getField("yaml") != null) {
                    return loadIndependentYamlRecipe(recipeId, doc);
                }
                if (doc.getField("nupkg") != null) {
                    return loadNupkgPackagedRecipe(recipeId, recipeOptions, doc);
                }
                if (doc.getField("npm") != null) {
                    return loadNpmPackagedRecipe(recipeId, recipeOptions, doc);
                }
                return loadJarPackagedRecipe(recipeId, recipeOptions, doc);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed trying to load recipe " + recipeId, e);
        }
        throw new IllegalArgumentException("Recipe not found " + recipeId);
    }

    private RunnableRecipe loadIndependentYamlRecipe(String recipeId, Document doc) {
        // The stored text may hold several YAML documents; loadAll goes through them in order.
        ByteArrayInputStream yaml = new ByteArrayInputStream(doc.getField("yaml").stringValue().getBytes(StandardCharsets.UTF_8));
        for (Object resource : new Yaml(
                new SafeConstructor(new LoaderOptions()),
                new Representer(new DumperOptions()),
                new DumperOptions(),
                new CustomYamlResolver()
        ).loadAll(yaml)) {
            // The first document that declares the requested id wins; if none does, an
            // IllegalStateException follows.
            RunnableRecipe run = maybeLoadIndependentYamlRecipeDocument(recipeId, resource);
            if (run != null) {
                return run;
            }
        }
        throw new IllegalStateException("Failed to load recipe " + recipeId);
    }

    /**
     * Builds a declarative recipe from a YAML document if it declares the given recipe id, loading its recipe list
     * and preconditions from the index.
     */
    private @Nullable RunnableRecipe maybeLoadIndependentYamlRecipeDocument(String recipeId, Object resource) {
        // Assumes each YAML document is a mapping; other shapes fail with a ClassCastException.
        Map<String, Object> resourceMap = (Map<String, Object>) resource;
        // Only documents whose "type" is the recipe spec string and whose "name" equals the id are
        // built.
        if ("specs.dorlerio.org/v1beta/recipe".equals(resourceMap.get("type")) &&
                recipeId.equals(resourceMap.get("name"))) {
            // Insertion-ordered, so the combined class path keeps the order in which nested
            // recipes were loaded, with duplicates dropped.
            Set<Path> classpath = new LinkedHashSet<>();
            List<Object> recipeListIn = (List<Object>) resourceMap.get("recipeList");
            List<Recipe> recipeList = getRecipes(recipeListIn, classpath, resourceMap);
            List<Object> preconditionsListIn = (List<Object>) resourceMap.get("preconditions");
            // Preconditions are loaded through the same path as the recipe list and add their jars
            // to the same class path.
            List<Recipe> preconditions = getRecipes(preconditionsListIn, classpath, resourceMap);
            String displayName = (String) resourceMap.get("displayName");
            String description = (String) resourceMap.get("description");

            // Built with empty tags and no estimated effort; the recipe list and preconditions are
            // set after construction.
            DeclarativeRecipe recipe = new DeclarativeRecipe(recipeId, displayName, description,
                    Collections.emptySet(), null, null, false, Collections.emptyList());
            recipe.setRecipeList(recipeList);
            recipe.setPreconditions(preconditions);
            // The new class loader covers the union of every nested recipe's class path.
            return new RunnableRecipe(recipe, new RecipeClassLoader(classpath));
        }
        return null;
    }

    /**
     * Each entry is either a bare recipe id or a one-entry map from id to its options; each is
     * loaded through load, so nested YAML recipes load recursively. A null list gives an empty
     * result.
     */
    private List<Recipe> getRecipes(@Nullable List<Object> recipeListIn, Set<Path> classpath, Map<String, Object> resourceMap) {
        List<Recipe> recipeList = new ArrayList<>();
        if (recipeListIn != null) {
            for (Object o : recipeListIn) {
                if (o instanceof String) {
                    RunnableRecipe runnableRecipe = load((String) o, Collections.emptyMap());
                    // Each loader URL is turned back into a Path and added to the shared classpath
                    // set.
                    classpath.addAll(Arrays.stream(runnableRecipe.getClassLoader().getURLs())
                            .map(Object::toString)
                            .map(URI::create)
                            .map(Paths::get)
                            .collect(Collectors.toSet()));
                    recipeList.add(runnableRecipe.getRecipe());
                } else if (o instanceof Map) {
                    // Only the first entry of the map is read, and its value is used as the
                    // options for that recipe.
                    Map.Entry<String, Map<String, Object>> m = ((Map<String, Map<String, Object>>) o)
                            .entrySet()
                            .iterator()
                            .next();
                    RunnableRecipe runnableRecipe = load(m.getKey(), m.getValue());
                    classpath.addAll(Arrays.stream(runnableRecipe.getClassLoader().getURLs())
                            .map(Object::toString)
                            .map(URI::create)
                            .map(Paths::get)
                            .collect(Collectors.toSet()));
                    recipeList.add(runnableRecipe.getRecipe());
                } else {
                    // Any other entry type, such as a number, stops the load with the recipe's
                    // name in the message.
                    throw new IllegalStateException(String.format("Unexpected recipe list type %s for recipe %s", o.getClass().getSimpleName(), resourceMap.get("name")));
                }
            }
        }
        return recipeList;
    }

    /**
     * Builds the recipe category tree from jar-packaged recipes only, one environment per
     * artifact, using the shared caches.
     */
    public CategoryTree.Root<GroupArtifact> categoryTree() {
        Map<ResolvedGroupArtifactVersion, List<Path>> artifacts = new HashMap<>();
        // Unlike the other listing methods, this one does not check whether the index exists
        // before reading it.
        for (Document doc : retrieveRecipeDocs()) {
            if (doc.get("yaml") != null || doc.get("nupkg") != null || doc.get("npm") != null) {
                // Yaml, NuGet and npm recipes have no recipe jar to scan, so ignore them
                continue;
            }
            ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);
            // Every recipe of one install stores the same classpath string, so putting it again
            // for the same coordinates changes nothing.
            List<Path> dependencies = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                    // Get rid of the leading slash in front of the windows drive letter in the URLs read out of the Lucene index
                    // e.g. "/C:/path/to/jar" should be "C:/path/to/jar"
                    .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                    .map(dependency -> Paths.get(dependency))
                    .collect(Collectors.toList());
            artifacts.put(gav, dependencies);
        }

        // Each artifact's environment is added under its group and artifact; the version is not
        // part of that key.
        CategoryTree.Root<GroupArtifact> categoryTree = CategoryTree.build();
        for (Map.Entry<ResolvedGroupArtifactVersion, List<Path>> artifact : artifacts.entrySet()) {
            ResolvedGroupArtifactVersion gav = artifact.getKey();
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifact.getValue());
            Environment environment = environment(gav, artifact.getValue(), classLoader);
            categoryTree.putAll(new GroupArtifact(gav.getGroupId(), gav.getArtifactId()), environment);
        }
        return categoryTree;
    }

    /**
     * Remote .NET recipes have no jars, so the class loader is created from an empty list. The
     * descriptor is rebuilt from stored fields with option values taken from recipeOptions, and
     * the recipe runs through a .NET remoting engine.
     */
    private RunnableRecipe loadNupkgPackagedRecipe(String recipeId, Map<String, Object> recipeOptions, Document doc) {
        return MetricsHelper.record("moderne.cli.recipe.load.nupkg", timer -> {
            List<Path> artifacts = Collections.emptyList();

            ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifacts);
            List<OptionDescriptor> options = new ArrayList<>();
            String optionsStr = doc.getField("options").stringValue();
            if (StringUtils.isNotEmpty(optionsStr)) {
                // Option names and flags are split without a limit here, while display names keep
                // trailing empty entries, as in findRecipesInternal.
                String[] optionsName = optionsStr.split(" ");
                String[] optionsRequired = doc.getField("optionsRequired").stringValue().split(" ");
                String[] optionsDisplayName = doc.getField("optionsDisplayName").stringValue().split("\\|", Integer.MAX_VALUE);
                for (int i = 0; i < optionsName.length; i++) {
                    // Unlike findRecipesInternal, the stored display name is used as is, and the
                    // option's value comes from the caller's options map, or null if it is
                    // missing.
                    options.add(new OptionDescriptor(optionsName[i], "", optionsDisplayName[i], null, null, null, Boolean.parseBoolean(optionsRequired[i]), recipeOptions.getOrDefault(optionsName[i], null)));
                }
            }
            RecipeDescriptor recipeDescriptor = new RecipeDescriptor(
                    doc.getField("id").stringValue(),
                    doc.getField("displayName").stringValue(),
                    doc.getField("description").stringValue(),
                    Arrays.stream(doc.getField("tags").stringValue().split(" ")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()),
                    null,
                    options,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    URI.create(doc.getField("source").stringValue())
            );

            // The engine is created only when the supplier is called. It uses the first configured
            // dotnet executable, the build log, and the "rewrite-remote-csharp" and "nupkg-cache"
            // locations under the configuration directory.
            Recipe recipe = new RemotingRecipe(recipeDescriptor,
                    () -> DotNetRemotingServerEngine.create(DotNetRemotingServerEngine.Config.builder()
                            .dotnetExecutable(dotNet.getDotNetLocations().stream().findFirst().get().toString())
                            .extractedDotnetBinaryDir(ConfigurationDirectory.dotModerne().resolve("rewrite-remote-csharp"))
                            .logFilePath(buildLog.toAbsolutePath().toString())
                            .nugetPackagesFolder(ConfigurationDirectory.dotModerne().resolve("nupkg-cache").toAbsolutePath().toString())
                            .build()
                    ),
                    DotNetRemotingServerEngine.class);
            // Options are applied to a clone, so the original recipe instance stays as it is.
            return new RunnableRecipe(applyOptions(recipe, recipeOptions, classLoader), classLoader);
        });
    }

    /**
     * Same as loadNupkgPackagedRecipe, but the class loader gets the stored dependencies and the
     * recipe runs through a Node-based JavaScript remoting engine.
     */
    private RunnableRecipe loadNpmPackagedRecipe(String recipeId, Map<String, Object> recipeOptions, Document doc) {
        return MetricsHelper.record("moderne.cli.recipe.load.npm", timer -> {
            // The empty-string filter matters because installNpm stores an empty dependency
            // string; without it, charAt(0) on "" would throw on Windows.
            List<Path> artifacts = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                    .filter(StringUtils::isNotEmpty)
                    // Get rid of the leading slash in front of the windows drive letter in the URLs read out of the Lucene index
                    // e.g. "/C:/path/to/jar" should be "C:/path/to/jar"
                    .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                    .map(dependency -> Paths.get(dependency))
                    .collect(Collectors.toList());
            ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifacts);
            List<OptionDescriptor> options = new ArrayList<>();
            String optionsStr = doc.getField("options").stringValue();
            if (StringUtils.isNotEmpty(optionsStr)) {
                String[] optionsName = optionsStr.split(" ");
                String[] optionsRequired = doc.getField("optionsRequired").stringValue().split(" ");
                String[] optionsDisplayName = doc.getField("optionsDisplayName").stringValue().split("\\|", Integer.MAX_VALUE);
                for (int i = 0; i < optionsName.length; i++) {
                    options.add(new OptionDescriptor(optionsName[i], "", optionsDisplayName[i], null, null, null, Boolean.parseBoolean(optionsRequired[i]), recipeOptions.getOrDefault(optionsName[i], null)));
                }
            }
            RecipeDescriptor recipeDescriptor = new RecipeDescriptor(
                    doc.getField("id").stringValue(),
                    doc.getField("displayName").stringValue(),
                    doc.getField("description").stringValue(),
                    Arrays.stream(doc.getField("tags").stringValue().split(" ")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet()),
                    null,
                    options,
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    Collections.emptyList(),
                    URI.create(doc.getField("source").stringValue())
            );

            // Uses the first configured node executable, the build log, and the
            // "rewrite-remote-javascript" and "npm-cache" locations under the configuration
            // directory.
            Recipe recipe = new RemotingRecipe(recipeDescriptor,
                    () -> JavaScriptRemotingServerEngine.create(JavaScriptRemotingServerEngine.Config.builder()
                            .nodeExecutable(node.getNodeLocations().stream().findFirst().get().toString())
                            .extractedPackageJsonDir(ConfigurationDirectory.dotModerne().resolve("rewrite-remote-javascript"))
                            .logFilePath(buildLog.toAbsolutePath().toString())
                            .nodePackagesFolder(ConfigurationDirectory.dotModerne().resolve("npm-cache").toAbsolutePath().toString())
                            .build()
                    ),
                    JavaScriptRemotingServerEngine.class);
            return new RunnableRecipe(applyOptions(recipe, recipeOptions, classLoader), classLoader);
        });
    }

    /**
     * Builds or reuses the jar's class loader and environment, then picks the recipe with an exact
     * name match before applying options; a missing match is a CommandException.
     */
    private RunnableRecipe loadJarPackagedRecipe(String recipeId, Map<String, Object> recipeOptions, Document doc) {
        return MetricsHelper.record("moderne.cli.recipe.load.jar", timer -> {
            // Splits the newline-joined classpath that install stored, turning each decoded URI
            // path back into a file path.
            List<Path> artifacts = Arrays.stream(doc.getField("dependencies").stringValue().split("\n"))
                    // Get rid of the leading slash in front of the windows drive letter in the URLs read out of the Lucene index
                    // e.g. "/C:/path/to/jar" should be "C:/path/to/jar"
                    .map(path -> OperatingSystem.isWindows() && path.charAt(0) == '/' ? path.substring(1) : path)
                    .map(dependency -> Paths.get(dependency))
                    .collect(Collectors.toList());
            ResolvedGroupArtifactVersion gav = mapRecipeArtifact(doc);
            RecipeClassLoader classLoader = recipeClassLoader(gav, artifacts);
            Environment environment = createEnvironment(recipeId, classLoader, gav);
            Recipe recipe = environment.listRecipes().stream()
                    .filter(r -> r.getName().equals(recipeId)).findFirst()
                    .orElse(null);
            if (recipe == null) {
                throw new CommandException("Recipe not found " + recipeId);
            }
            return new RunnableRecipe(applyOptions(recipe, recipeOptions, classLoader), classLoader);
        });
    }

    /**
     * With featureIndexRecipes set, a stored "runs/<id>.json" index is used when present;
     * otherwise the class loader is scanned and, if the flag is set, the result is written for
     * next time. The install methods clear these files, so a reinstall forces a fresh scan.
     */
    private Environment createEnvironment(String recipeId, RecipeClassLoader classLoader, ResolvedGroupArtifactVersion gav) {
        Path recipeIndex = ConfigurationDirectory.dotModerne().resolve("runs").resolve(recipeId + ".json");
        Environment environment = null;
        if (featureIndexRecipes) {
            FileUtils.createDirectoriesIfNotExists(recipeIndex.getParent());
            if (Files.exists(recipeIndex)) {
                environment = IndexedResourceLoader.environment(recipeIndex, classLoader);
            }
        }
        if (environment == null) {
            // This goes through the environments cache, so for coordinates already scanned the
            // written index comes from the cached environment.
            environment = environment(gav, classLoader);
            if (featureIndexRecipes) {
                IndexedResourceLoader.createIndex(recipeIndex, environment);
            }
        }
        return environment;
    }

    /**
     * Returns a configured clone and never changes the given recipe. Option values are matched to
     * properties case-insensitively, unknown keys are ignored, and the mapper is built fresh on
     * each call.
     */
    public static <R extends Recipe> R applyOptions(R recipe, @Nullable Map<String, Object> options, RecipeClassLoader classLoader) {
        Map<String, Object> m = new HashMap<>();
        // Ensure Recipe @c is set to the recipe name for consumption by objectMapper
        m.put("@c", recipe.getName());
        ObjectMapper objectMapper = JsonMapper.builder()
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
                .build()
                .registerModule(new ParameterNamesModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // Make all fields visible for the Jackson library to ensure OptionDescriptors is parsing all fields
        objectMapper.setVisibility(objectMapper.getSerializationConfig().getDefaultVisibilityChecker().withFieldVisibility(JsonAutoDetect.Visibility.ANY));
        try {
            //noinspection unchecked
            R clone = (R) recipe.clone();

            // A null options map skips option handling; the clone still gets the "@c" entry and,
            // for scanning recipes, a fresh accumulator key.
            if (options != null) {
                m.putAll(options);
                for (OptionDescriptor optionDescriptor : clone.getDescriptor().getOptions()) {
                    Object value = options.get(optionDescriptor.getName());
                    if (value != null) {
                        // For options typed "String[]", "List" or "Set", the value is parsed as
                        // one CSV row into the field's declared generic type. For example, the
                        // string "a,b" gives two elements; the cast assumes the caller passed a
                        // String.
                        if (Arrays.asList("String[]", "List", "Set").contains(optionDescriptor.getType())) {
                            TypeReference<List<Object>> optionTypeRef = new TypeReference<List<Object>>() {
                                @Override
                                public Type getType() {
                                    try {
                                        // Looks up the option field by name on the class named by
                                        // the recipe's name, loaded through the recipe's class
                                        // loader; a missing class or field aborts with
                                        // RuntimeException.
                                        Class<?> recipeClazz = Class.forName(recipe.getName(), true, classLoader);
                                        java.lang.reflect.Field optionField = recipeClazz.getDeclaredField(optionDescriptor.getName());
                                        return optionField.getGenericType();
                                    } catch (ClassNotFoundException | NoSuchFieldException e) {
                                        throw new RuntimeException("Failed to determine type of option " + optionDescriptor.getName(), e);
                                    }
                                }
                            };

                            value = csvMapper.readerFor(optionTypeRef)
                                    .with(CsvSchema.emptySchema()).readValue((String) value);
                            m.put(optionDescriptor.getName(), value);
                        }
                        Map<String, Object> option = new HashMap<>();
                        option.put("value", value);
                        // Stores the value on the clone's option descriptor too, so the descriptor
                        // reports the value that was applied.
                        objectMapper.updateValue(optionDescriptor, option);
                    }
                }
            }

            try {
                // Each clone of a scanning recipe gets its own random accumulator key, set by
                // reflection on a private field, so two configured instances of one recipe never
                // share an accumulator.
                if (recipe instanceof ScanningRecipe) {
                    // Use a unique accumulator message key for this recipe instance
                    java.lang.reflect.Field field = ScanningRecipe.class.getDeclaredField("recipeAccMessage");
                    field.setAccessible(true);
                    field.set(clone, "org.dorlerio.recipe.acc." + UUID.randomUUID());
                }
            } catch (Exception ex) {
                throw new CommandException("Failed to set recipe acc message", ex);
            }

            //noinspection unchecked
            return (R) objectMapper.updateValue(clone, m);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads every stored document into memory with a match-all search; the reader is closed before
     * returning, and an index with no documents gives an empty list.
     */
    private List<Document> retrieveRecipeDocs() {
        try (IndexReader reader = DirectoryReader.open(FSDirectory.open(recipeIndexFile))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs topDocs = searcher.search(new MatchAllDocsQuery(), Integer.MAX_VALUE);
            // Zero total hits returns the immutable empty list instead of a new ArrayList.
            if (topDocs.totalHits.value == 0) {
                return Collections.emptyList();
            }
            List<Document> docs = new ArrayList<>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                docs.add(searcher.doc(scoreDoc.doc));
            }
            return docs;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
