/*
 * Runs the recipe flow end to end as a console program, with every file placed under one
 * configuration root. A local repository serves the example jar, which is resolved and installed
 * into one marketplace. The same marketplace then answers the search, the per-artifact counts and
 * the load. The names option of the loaded recipe becomes the rows of a data table stored for a
 * single repository run. That table is exported to CSV and JSON and printed. The run is then
 * inserted into the activity log under its own id and read back by that id.
 */
package io.moderne.cli.recipe;

import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import io.moderne.cli.ActivityLog;
import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.config.ArtifactRepository;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.PlainProgressBar;
import io.moderne.cli.ui.Tasks;
import io.moderne.cli.utils.LogUtils;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.dorlerio.config.OptionDescriptor;
import org.dorlerio.config.RecipeDescriptor;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.tree.GroupArtifactVersion;

/**
 * Uses the 003-005 library the way the CLI would: resolves a recipe jar from a Maven repository
 * that it writes and serves on loopback, installs it into the marketplace, searches, lists and
 * loads it, stores a data table, writes it as CSV and JSON and records the run in the activity log.
 * The configuration directory is MODERNE_CLI_HOME, or a new temporary folder.
 */
public class RecipeExample {
    public static void main(String[] args) throws Throwable {
        // A root is set here only when MODERNE_CLI_HOME is unset, so in that case every path under
        // home lands in a fresh temporary folder.
        if (System.getenv("MODERNE_CLI_HOME") == null) {
            ConfigurationDirectory.setRootDir(Files.createTempDirectory("moderne-cli-home"));
        }
        Path home = ConfigurationDirectory.getRootDir();
        PrintWriter out = new PrintWriter(System.out, true);
        out.println("Configuration directory: " + home);

        // The repository is closed when this try ends, after everything that reads from it has
        // run.
        try (RecipeRepository repository = new RecipeRepository(home.resolve("example-maven-repository"))) {
            // Each request to the served repository carries its AUTHORIZATION value as the
            // Authorization header.
            ArtifactRepository artifactRepository = new ArtifactRepository(repository.url(), false,
                    new MavenSettings.HttpHeader("Authorization", RecipeRepository.AUTHORIZATION));
            out.println("Artifact repository: " + artifactRepository.getUrl() + " (user " + artifactRepository.getUsername() + ")");

            RecipeMarketplace marketplace = new RecipeMarketplace();
            Path resolutionLog = home.resolve("resolution.log");
            GroupArtifactVersion gav = new GroupArtifactVersion("com.example", "greetings", "1.0");
            // One job id is shared by every install in this loop, so all deployments from this run
            // list the same job.
            String jobId = IdGenerator.randomShortId();
            try (PrintWriter log = LogUtils.createLogWriter(resolutionLog);
                 PlainProgressBar bar = new PlainProgressBar(out)) {
                // Each coordinate runs as a task under an indented bar, labelled with its 1-based
                // position, e.g. Installing recipe artifact 1: followed by the coordinate.
                Tasks<GroupArtifactVersion> tasks = new Tasks<>(List.of(gav), null, new IndentProgressBar(bar),
                        (g, index) -> "Installing recipe artifact " + (index + 1) + ": " + g);
                tasks.forEach((g, progress) -> {
                    try {
                        // Resolution detail goes into the resolution log, while each resolved pom
                        // is also shown as an intermediate result on the task's line.
                        InstallableRecipeJar jar = RecipeResolver.resolve(g, artifactRepository, log, false, false, marketplace,
                                resolved -> progress.intermediateResult("Downloaded pom " + resolved), null);
                        // Installing into recipeIndexFile is what makes the recipes visible to
                        // findRecipes, countByArtifact and load below.
                        marketplace.install(jar, jobId, marketplace.recipeIndexFile);
                        progress.intermediateResult("Installed " + jar.getRecipes().size() + " recipes from " + jar.getRecipeGav());
                    } catch (Throwable t) {
                        // Checked failures are rethrown unchecked because the task body cannot
                        // throw them; verify is given a CommandException builder that names the
                        // failed coordinates.
                        throw new IllegalStateException(t);
                    }
                    return true;
                }).verify(errors -> CommandException.builder("Failed to install " + errors.keySet()));
            }
            out.println("Resolution log: " + resolutionLog);

            out.println("Search \"greeting\":");
            // At most 10 matches are printed.
            for (RecipeDescriptor d : marketplace.findRecipes("greeting", 10)) {
                out.println("  " + d.getName() + " - " + d.getDisplayName());
            }
            out.println("Recipes by artifact: " + marketplace.countByArtifact());
            out.println("Deployments: " + marketplace.listDeployments());

            // names is given as one comma-separated string, and load turns it into a list, which
            // the loop below reads back.
            Map<String, Object> options = Map.of("greeting", "Hello", "names", "Ann,Bob");
            RunnableRecipe runnable = marketplace.load("com.example.recipes.ChangeGreeting", options);
            out.println("Loaded " + runnable.getRecipe().getName() + " with options:");
            List<String> names = new ArrayList<>();
            for (OptionDescriptor o : runnable.getRecipe().getDescriptor().getOptions()) {
                out.println("  " + o.getName() + " = " + o.getValue());
                // The list elements become the names, so Ann and Bob give two rows in the data
                // table below.
                if (o.getName().equals("names")) {
                    ((List<?>) o.getValue()).forEach(name -> names.add(name.toString()));
                }
            }

            // One repository's run of the recipe, with the data table it produced.
            Path runDir = home.resolve("example-run");
            Path lstDir = Files.createDirectories(runDir.resolve("lst"));
            // The origin, path and branch in this file are the values each exported row is tagged
            // with.
            Files.writeString(lstDir.resolve("scm.properties"), "origin=github.com\npath=acme/letters\nbranch=main\n");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (String name : names) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("name", name);
                // Each letter joins the greeting and a name, e.g. Hello Ann.
                row.put("letter", options.get("greeting") + " " + name);
                rows.add(row);
            }
            // The table is stored under its full name com.example.Letters but loaded back below by
            // its display name Letters.
            new StoredDataTable(runDir, "com.example.Letters").store(new DataTableDescriptor("com.example.Letters", "Letters",
                    "Letters greeted", List.of(new ColumnDescriptor("name", "String", "Name", ""),
                    new ColumnDescriptor("letter", "String", "Letter", ""))), rows);
            Path csv = home.resolve("letters.csv");
            Path json = home.resolve("letters.json");
            try (PlainProgressBar bar = new PlainProgressBar(out)) {
                RepositoryStoredDataTable table = RepositoryStoredDataTable.loadDataTable(runDir, lstDir, "Letters", bar);
                new CsvDataTableWriter(csv, bar).append(table);
                new JsonDataTableWriter(json, bar, new ArrayList<>()).append(table);
            }
            out.println(csv + ":\n" + Files.readString(csv));
            out.println(json + ":\n" + Files.readString(json));

            // A separate short id identifies this run in the activity log and is used to read it
            // back.
            String runId = IdGenerator.randomShortId();
            ActivityLog activityLog = new ActivityLog();
            // Records a Success outcome taking 1.2 seconds, with an in-memory meter registry for
            // this example.
            activityLog.insert(new ActivityLog.Run(runId, runnable.getRecipe().getName(), options, "example", "github.com",
                    "acme/letters", "main", ActivityLog.Outcome.Success, Duration.ofMillis(1200), null, null,
                    (long) rows.size(), 0L, 1, runDir, null), new SimpleMeterRegistry());
            // Reading by runId finds the run just inserted as the first match.
            ActivityLog.Run run = activityLog.runs(runId).get(0);
            out.println("Activity log run " + run.getRunId() + ": " + run.getRecipe() + " " + run.getOutcome() +
                        " on " + run.getRepositoryPath() + ", " + run.getFilesWithResults() + " rows, " + run.getDataTables() + " data table");
        }
        // As the CLI's main does: the progress bars' timer thread would keep the JVM alive.
        System.exit(0);
    }
}
