/*
 * Appends a repository's data table rows to a CSV file, one call per table, and writes a header
 * only while the file is still empty. Each row is prefixed with the repository's origin, path and
 * branch, taken from its SCM properties. Rows are streamed through a Jackson CSV writer whose
 * column order comes from the first row.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;

import io.moderne.cli.Icons;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.dorlerio.config.ColumnDescriptor;
import org.dorlerio.polyglot.ProgressBar;

@AllArgsConstructor
public class CsvDataTableWriter implements DataTableWriter {

    private final Path outputFile;
    private final ProgressBar progressBar;
    @Override
    public int append(RepositoryStoredDataTable dataTable) throws IOException {
        List<Map<String, Object>> rows = dataTable.getDataTable().getRowData();
        // An empty table returns before the file is opened, so nothing is created or written and
        // no header is added.
        if (rows.isEmpty()) {
            return 0;
        }

        SequenceWriter writer = null;
        try (FileWriter out = new FileWriter(outputFile.toFile(), true)) {
            long fileLength = outputFile.toFile().length();
            // Files.write replaces the file content, which is harmless here only because the file
            // is empty. The append-mode writer then adds the rows after the header.
            if (fileLength == 0) {
                writeCsvHeader(dataTable.getDataTable(), outputFile);
            }

            for (Map<String, Object> row : rows) {
                Map<String, Object> orderedRow = new LinkedHashMap<>();
                Properties scmProperties = dataTable.getScmProperties();
                orderedRow.put("origin", scmProperties.getProperty("origin", ""));
                // A non-empty partition name is joined to the path with "!", so path a/b with
                // partition p1 gives a/b!p1.
                if (!scmProperties.getProperty("partitionName", "").isEmpty()) {
                    String pathWithPartition = scmProperties.getProperty("path", "") + "!" + scmProperties.getProperty("partitionName", "");
                    orderedRow.put("path", pathWithPartition);
                } else {
                    orderedRow.put("path", scmProperties.getProperty("path", ""));
                }

                orderedRow.put("branch", scmProperties.getProperty("branch", ""));
                // Row values come after the three repository columns. A row key with the same name
                // replaces that value but keeps its position.
                orderedRow.putAll(row);

                // The schema is built once from the first row's keys and writes no header line of
                // its own. Later rows are written against those same columns, and the header comes
                // only from writeCsvHeader.
                if (writer == null) {
                    CsvSchema.Builder schemaBuilder = CsvSchema.builder();
                    for (String column : orderedRow.keySet()) {
                        schemaBuilder = schemaBuilder.addColumn(column);
                    }
                    CsvSchema schema = schemaBuilder.build();

                    CsvMapper mapper = new CsvMapper();
                    writer = mapper.writerFor(Map.class).with(schema).writeValues(out);
                }

                writer.write(orderedRow);
            }
        }

        progressBar.intermediateResult(Icons.SUCCESS + " Added " + rows.size() + " rows");
        return rows.size();
    }

    static void writeCsvHeader(StoredDataTable dataTable, Path file) {
        try {
            List<String> columns = new ArrayList<>();
            columns.add("repositoryOrigin");
            columns.add("repositoryPath");
            columns.add("repositoryBranch");
            columns.addAll(dataTable.getDescriptor().getColumns().stream().map(ColumnDescriptor::getName)
                    .collect(Collectors.toList()));

            Files.write(file, (String.join(",", columns) + "\n").getBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
