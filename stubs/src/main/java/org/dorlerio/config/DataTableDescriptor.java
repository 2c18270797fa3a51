// Stand-in for the org.dorlerio library (maker's own, not fetched): describes a data table and
// its columns.
package org.dorlerio.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Value;

@Value
public class DataTableDescriptor {
    String name;
    String displayName;
    String description;
    List<ColumnDescriptor> columns;

    @JsonCreator
    public DataTableDescriptor(@JsonProperty("name") String name, @JsonProperty("displayName") String displayName,
                               @JsonProperty("description") String description,
                               @JsonProperty("columns") List<ColumnDescriptor> columns) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.columns = columns;
    }
}
