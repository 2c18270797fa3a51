/*
 * Tests storing data tables in a run folder and reading them back, then exporting them per
 * repository to CSV and JSON. setUp builds two run folders, a and b. Each holds one stored Rows
 * table and an lst/scm.properties naming its repository, and b also carries a partition name. The
 * tests load these as RepositoryStoredDataTable, append them through both writers, and check the
 * output files and the captured progress messages.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.ui.PlainProgressBar;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.config.DataTableDescriptor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataTablesTest {
    /**
     * The column order, file then count, is the order both writers emit after the repository
     * fields.
     */
    static final DataTableDescriptor DESCRIPTOR = new DataTableDescriptor("org.example.Rows", "Rows", "Rows found",
            List.of(new ColumnDescriptor("file", "String", "File", ""), new ColumnDescriptor("count", "Integer", "Count", "")));

    @TempDir
    Path temp;
    /**
     * Progress output is captured here so a test can check what the loader reported.
     */
    StringWriter progress = new StringWriter();
    PlainProgressBar progressBar = new PlainProgressBar(new PrintWriter(progress, true));

    /**
     * A repository's run folder holding the data table, and its extraction folder with scm.properties.
     */
    private Path run(String name, String scmProperties, List<Map<String, Object>> rows) throws Exception {
        Path run = temp.resolve(name);
        // The table is stored under its full name; scm.properties goes into the lst subfolder,
        // which the tests pass as the extraction folder.
        new StoredDataTable(run, "org.example.Rows").store(DESCRIPTOR, rows);
        Files.writeString(Files.createDirectories(run.resolve("lst")).resolve("scm.properties"), scmProperties);
        return run;
    }

    /**
     * Row keys in the order of the descriptor's columns, as a recipe's rows have them.
     */
    private static Map<String, Object> row(String file, int count) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("file", file);
        row.put("count", count);
        return row;
    }

    @BeforeEach
    void setUp() throws Exception {
        run("a", "origin=github.com\npath=acme/a\nbranch=main\n", List.of(row("A.java", 2)));
        // The partition name p1 shows up later as acme/b!p1 in the repository path of both
        // writers.
        run("b", "origin=github.com\npath=acme/b\nbranch=dev\npartitionName=p1\n", List.of(row("B.java", 1), row("C.java", 3)));
    }

    @Test
    void storedTableIsLoadedBackWithItsDescriptorAndRows() {
        List<StoredDataTable> tables = StoredDataTable.loadAll(temp.resolve("a"));
        assertEquals(1, tables.size());
        assertEquals(DESCRIPTOR, tables.get(0).getDescriptor());
        // The count comes back equal to the Integer 2 that was stored.
        assertEquals(List.of(Map.of("file", "A.java", "count", 2)), tables.get(0).getRowData());
        // A folder with no stored tables gives an empty list, not an error.
        assertTrue(StoredDataTable.loadAll(temp.resolve("none")).isEmpty());
    }

    @Test
    void repositoryTableIsSkippedForAFailedRunMissingScmPropertiesOrNoTable() throws Exception {
        Path a = temp.resolve("a");
        // The table is found by its display name Rows; Other matches nothing and gives null, and
        // so does an extraction folder without scm.properties.
        assertEquals("acme/a", RepositoryStoredDataTable.loadDataTable(a, a.resolve("lst"), "Rows", progressBar).getScmProperties().getProperty("path"));
        assertNull(RepositoryStoredDataTable.loadDataTable(a, a.resolve("lst"), "Other", progressBar));
        assertNull(RepositoryStoredDataTable.loadDataTable(a, temp, "Rows", progressBar));
        Files.writeString(a.resolve("run-error.log"), "boom");
        // Once run-error.log exists in the run folder, null comes back and the reason is reported
        // on the progress bar.
        assertNull(RepositoryStoredDataTable.loadDataTable(a, a.resolve("lst"), "org.example.Rows", progressBar));
        // The bar is closed before its captured output is read.
        progressBar.close();
        assertTrue(progress.toString().contains("found run-error.log"), progress.toString());
    }

    private List<RepositoryStoredDataTable> tables() {
        List<RepositoryStoredDataTable> tables = new ArrayList<>();
        for (String name : List.of("a", "b")) {
            tables.add(RepositoryStoredDataTable.loadDataTable(temp.resolve(name), temp.resolve(name).resolve("lst"), "Rows", progressBar));
        }
        return tables;
    }

    @Test
    void csvWriterWritesTheHeaderOnceAndOneLinePerRow() throws Exception {
        Path csv = temp.resolve("rows.csv");
        CsvDataTableWriter writer = new CsvDataTableWriter(csv, progressBar);
        for (RepositoryStoredDataTable table : tables()) {
            writer.append(table);
        }
        // The repository columns come first and the header appears once across two appends;
        // acme/b!p1 is written quoted while acme/a is not.
        assertEquals(List.of("repositoryOrigin,repositoryPath,repositoryBranch,file,count",
                "github.com,acme/a,main,A.java,2", "github.com,\"acme/b!p1\",dev,B.java,1", "github.com,\"acme/b!p1\",dev,C.java,3"),
                Files.readAllLines(csv));
    }

    @Test
    void jsonWriterKeepsOneArrayAcrossAppendsWithAndWithoutAFieldFilter() throws Exception {
        Path all = temp.resolve("all.json");
        Path filtered = temp.resolve("filtered.json");
        DataTableWriter allWriter = new JsonDataTableWriter(all, progressBar, new ArrayList<>());
        // Only the named fields are kept; the blank entry adds no field to the output.
        DataTableWriter filteredWriter = new JsonDataTableWriter(filtered, progressBar, new ArrayList<>(List.of("path", "file", " ")));
        for (RepositoryStoredDataTable table : tables()) {
            // append returns the number of rows it wrote: 1 for a, then 2 for b.
            assertEquals(table.getDataTable().getRowData().size(), allWriter.append(table));
            filteredWriter.append(table);
        }
        ObjectMapper mapper = new ObjectMapper();
        // Each file parses as one JSON array of three rows, so the second append extends the array
        // instead of starting a new one.
        List<?> rows = mapper.readValue(all.toFile(), List.class);
        assertEquals(3, rows.size());
        // In JSON the repository fields are named origin, path and branch, without the repository
        // prefix of the CSV header.
        assertEquals(Map.of("origin", "github.com", "path", "acme/b!p1", "branch", "dev", "file", "C.java", "count", 3), rows.get(2));
        assertEquals(List.of(Map.of("path", "acme/a", "file", "A.java"), Map.of("path", "acme/b!p1", "file", "B.java"),
                Map.of("path", "acme/b!p1", "file", "C.java")), mapper.readValue(filtered.toFile(), List.class));
    }
}
