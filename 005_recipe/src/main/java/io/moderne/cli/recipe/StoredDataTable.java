/*
 * Describes one data table produced by a recipe run, and reads and writes its files under the
 * run's datatables folder, all in the Smile binary JSON format. store writes three files per
 * table: name.dt with this object, name.schema with the descriptor and name.rows with the rows.
 * loadAll rebuilds instances from every .dt file, and getDescriptor and getRowData then read the
 * matching .schema and .rows files on demand, so a table must be stored before those getters work.
 * I/O failures are rethrown as UncheckedIOException.
 */
package io.moderne.cli.recipe;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.dorlerio.config.DataTableDescriptor;

@SuppressWarnings("FieldCanBeLocal")
@Getter
public class StoredDataTable {
    private static final ObjectMapper mapper;

    static {
        // Data tables are stored in the Smile format.
        SmileFactory f = new SmileFactory();
        // Lets repeated string values be written as back-references, which shrinks row files that
        // contain many repeated strings.
        f.configure(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES, true);

        //noinspection deprecation
        mapper = JsonMapper.builder(f).build()
                // support serializing and deserializing third-party immutable objects via their
                // constructors annotated with `@JsonCreator`
                .registerModule(new ParameterNamesModule())
                .registerModule(new JavaTimeModule())
                // write Java LocalDate as ISO8601 string, not timestamp
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private final String name;

    /**
     * The root directory of the recipe run for this data table.
     */
    private final Path recipeRunDirectory;

    /**
     * Jackson calls this constructor when reading a .dt file, so its property names must match the
     * fields that store serialises.
     */
    @JsonCreator
    public StoredDataTable(@JsonProperty("recipeRunDirectory") Path recipeRunDirectory,
                           @JsonProperty("name") String name) {
        this.recipeRunDirectory = recipeRunDirectory;
        this.name = name;
    }

    public void store(DataTableDescriptor descriptor, List<?> rows) {
        Path datatables = recipeRunDirectory.resolve("datatables");
        FileUtils.createDirectoriesIfNotExists(datatables);
        try {
            // Writes the .dt file first; loadAll finds tables only through these files.
            mapper.writeValue(datatables.resolve(name + ".dt").toFile(), this);
            mapper.writeValue(getDataTableDescriptorPath().toFile(), descriptor);
            mapper.writeValue(getDataTableRowsPath().toFile(), rows);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static List<StoredDataTable> loadAll(Path recipeRunDirectory) {
        List<StoredDataTable> storedDataTables = new ArrayList<>();
        // listFiles returns null when the datatables folder is missing or unreadable, and that
        // case yields an empty list; a single unreadable .dt file makes the whole load fail.
        File[] datatables = recipeRunDirectory.resolve("datatables").toFile().listFiles((dir, name) -> name.endsWith(".dt"));
        if (datatables != null) {
            for (File dt : datatables) {
                try {
                    storedDataTables.add(mapper.readValue(dt, StoredDataTable.class));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return storedDataTables;
    }

    /**
     * JsonIgnore keeps these getters out of the .dt file, so serialising this object doesn't read
     * the schema or the rows.
     */
    @JsonIgnore
    public DataTableDescriptor getDescriptor() {
        try {
            return mapper.readValue(recipeRunDirectory.resolve("datatables")
                    .resolve(name + ".schema").toFile(), DataTableDescriptor.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read data table descriptor", e);
        }
    }

    @JsonIgnore
    public List<Map<String, Object>> getRowData() {
        try {
            // Rows come back as generic string-keyed maps rather than typed objects.
            return mapper.readValue(recipeRunDirectory.resolve("datatables")
                    .resolve(name + ".rows").toFile(), new TypeReference<List<Map<String, Object>>>() {});
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to load data table rows", e);
        }
    }

    @JsonIgnore
    private Path getDataTableRowsPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".rows");
    }

    @JsonIgnore
    private Path getDataTableDescriptorPath() {
        return recipeRunDirectory.resolve("datatables").resolve(name + ".schema");
    }
}
