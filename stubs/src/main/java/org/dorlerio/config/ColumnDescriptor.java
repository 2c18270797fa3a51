// Stand-in for the org.dorlerio library (maker's own, not fetched): describes one column of a
// data table.
package org.dorlerio.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Value;

@Value
public class ColumnDescriptor {
    String name;
    String type;
    String displayName;
    String description;

    @JsonCreator
    public ColumnDescriptor(@JsonProperty("name") String name, @JsonProperty("type") String type,
                            @JsonProperty("displayName") String displayName,
                            @JsonProperty("description") String description) {
        this.name = name;
        this.type = type;
        this.displayName = displayName;
        this.description = description;
    }
}
