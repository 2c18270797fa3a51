// Stand-in for the org.dorlerio library (maker's own, not fetched): describes one option of a
// recipe; its value can be set through Jackson.
package org.dorlerio.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OptionDescriptor {
    private final String name;
    private final String type;
    private final String displayName;
    private final String description;
    private final String example;
    private final List<String> valid;
    private final boolean required;
    private Object value;
}
