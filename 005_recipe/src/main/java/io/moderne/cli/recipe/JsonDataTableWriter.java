/*
 * Appends a repository's data table rows to a file that is kept as one JSON array across calls. An
 * empty file gets the opening bracket. Otherwise the closing bracket left by the previous call is
 * cut off and a comma continues the array. Each call closes the array again, so the file is valid
 * JSON between calls. Rows carry origin, path and branch from the SCM properties and can be
 * narrowed to the configured fields.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.core.util.MinimalPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SequenceWriter;

import io.moderne.cli.Icons;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import lombok.AllArgsConstructor;

import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

@AllArgsConstructor
public class JsonDataTableWriter implements DataTableWriter {

    private final Path outputFile;
    private final ProgressBar progressBar;
    private final List<String> jsonFields;

    @Override
    public int append(RepositoryStoredDataTable dataTable) throws IOException {
        // Removes blank names in place from the list given to the constructor, so that list must
        // allow removal whenever it holds blanks.
        jsonFields.removeIf(StringUtils::isBlank);
        List<Map<String, Object>> rows = dataTable.getDataTable().getRowData();
        if (rows.isEmpty()) {
            return 0;
        }

        long fileLength = outputFile.toFile().length();
        try (
                FileWriter out = new FileWriter(outputFile.toFile(), true);
        ) {
            if (fileLength == 0) {
                out.write("[\n  "); // Start of a JSON array
            } else {
                // Truncate the closing '\n]' then begin the next object
                try (
                        FileOutputStream fos = new FileOutputStream(outputFile.toFile(), true)
                ) {
                    try (FileChannel outChan = fos.getChannel()) {
                        // Cuts the trailing newline and bracket written by the previous call, so a
                        // 100-byte file becomes 98 bytes. The append-mode writer then continues at
                        // the new end of the file.
                        outChan.truncate(fileLength - 2);
                    }
                }
                out.write(",\n  ");
            }

            // The printer's root separator puts each following object on a new indented line after
            // the comma the loop writes itself. The direct writes to out stay in order only
            // because each value is flushed as it is written.
            try (SequenceWriter writer = new ObjectMapper()
                    .writer(new MinimalPrettyPrinter("\n  "))
                    .writeValues(out)) {
                for (int i = 0; i < rows.size(); i++) {
                    Map<String, Object> row = rows.get(i);
                    Map<String, Object> orderedRow = new LinkedHashMap<>();
                    Properties scmProperties = dataTable.getScmProperties();
                    orderedRow.put("origin", scmProperties.getProperty("origin", ""));
                    if (!scmProperties.getProperty("partitionName", "").isEmpty()) {
                        String pathWithPartition = scmProperties.getProperty("path", "") + "!" + scmProperties.getProperty("partitionName", "");
                        orderedRow.put("path", pathWithPartition);
                    } else {
                        orderedRow.put("path", scmProperties.getProperty("path", ""));
                    }
                    orderedRow.put("branch", scmProperties.getProperty("branch", ""));
                    orderedRow.putAll(row);
                    // An empty field list keeps every key; otherwise only the listed keys remain,
                    // and that includes origin, path and branch.
                    if (!jsonFields.isEmpty()) {
                        orderedRow.keySet().retainAll(jsonFields);
                    }

                    writer.write(orderedRow);
                    if (i < rows.size() - 1) {
                        out.write(",");
                    }
                }

                out.write("\n]"); // End of the JSON array
            }
        }
        progressBar.intermediateResult(Icons.SUCCESS + " Added " + rows.size() + " rows");
        return rows.size();
    }
}
