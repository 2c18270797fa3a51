/*
 * Pairs one repository's SCM properties with the data table its recipe run stored under a
 * requested name. loadDataTable first checks the run for an error log, then requires
 * scm.properties in the extraction directory, then looks the table up among those found by
 * StoredDataTable.loadAll. Each of these checks returns null after posting a note to the progress
 * bar. The properties are read only once a table is found, and an I/O failure there becomes a
 * CommandException.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.Icons;
import io.moderne.cli.Links;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jspecify.annotations.Nullable;
import org.dorlerio.polyglot.ProgressBar;

@Data
@AllArgsConstructor
public final class RepositoryStoredDataTable {
    private final Properties scmProperties;
    private final StoredDataTable dataTable;

    public static @Nullable RepositoryStoredDataTable loadDataTable(Path recipeRunDir, Path lstExtractionDir, String dataTableName, ProgressBar progressBar) {
        Path errorLog = recipeRunDir.resolve("run-error.log");

        // A failed run is skipped before anything else is read, even if it left data tables
        // behind.
        if (Files.exists(errorLog)) {
            progressBar.intermediateResult(Icons.WARNING + " The run for this repository failed (found run-error.log), skipping");
            return null;
        }

        Path scmPropertiesPath = lstExtractionDir.resolve("scm.properties");
        if (!Files.exists(scmPropertiesPath)) {
            progressBar.intermediateResult(Icons.WARNING + " The run directory for this repository is corrupt (missing scm.properties), skipping");
            return null;
        }

        List<StoredDataTable> dataTables = StoredDataTable.loadAll(recipeRunDir);

        // Load data from the results of the recipe run.
        // Skip the data table if it wasn't written.
        // Look for an exact name match first, then for a qualified name ending in the requested name.
        StoredDataTable dataTable = null;
        // If several tables share the exact name, the last one listed is kept.
        for (StoredDataTable d : dataTables) {
            if (d.getName().equals(dataTableName)) {
                dataTable = d;
            }
        }
        if (dataTable == null) {
            for (StoredDataTable d : dataTables) {
                // The match needs a leading dot: requesting Foo matches org.example.Foo but not
                // org.example.BarFoo.
                if (d.getName().endsWith("." + dataTableName)) {
                    dataTable = d;
                }
            }
        }
        if (dataTable == null) {
            // A missing table is reported as success, because the run simply produced no rows for
            // it.
            progressBar.intermediateResult(Icons.SUCCESS + " Did not produce any rows for this data table");
            return null;
        }

        Properties scmProperties = new Properties();
        try (InputStream in = Files.newInputStream(scmPropertiesPath)) {
            scmProperties.load(in);
        } catch (IOException e) {
            throw new CommandException("Unable to load " + Links.link(scmPropertiesPath), e);
        }

        return new RepositoryStoredDataTable(scmProperties, dataTable);
    }
}
