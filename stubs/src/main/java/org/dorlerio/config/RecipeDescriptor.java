// Stand-in for the org.dorlerio library (maker's own, not fetched): what a recipe reports about
// itself (name, texts, tags, options, nested recipes, data tables, source).
package org.dorlerio.config;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import lombok.Value;

@Value
public class RecipeDescriptor {
    String name;
    String displayName;
    String description;
    Set<String> tags;
    Duration estimatedEffortPerOccurrence;
    List<OptionDescriptor> options;
    List<RecipeDescriptor> recipeList;
    List<DataTableDescriptor> dataTables;
    List<Object> maintainers;
    List<Object> contributors;
    List<Object> examples;
    URI source;
}
