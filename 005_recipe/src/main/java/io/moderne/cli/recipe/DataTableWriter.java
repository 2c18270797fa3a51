/*
 * Appends one repository's data table to an output and returns the number of rows added.
 */
package io.moderne.cli.recipe;

import java.io.IOException;

public interface DataTableWriter {
    int append(RepositoryStoredDataTable dataTable) throws IOException;
}
