package io.moderne.cli.recipe;

import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Resolves YAML scalars like the default resolver, except that date-like values stay strings.
 */
public class CustomYamlResolver extends Resolver {
    @Override
    protected void addImplicitResolvers() {
        // No timestamp resolver is registered, so date-like scalars stay strings. Each string
        // lists the first characters that trigger that pattern.
        addImplicitResolver(Tag.BOOL, BOOL, "yYnNtTfFoO");
        addImplicitResolver(Tag.INT, INT, "-+0123456789");
        addImplicitResolver(Tag.FLOAT, FLOAT, "-+0123456789.");
        addImplicitResolver(Tag.MERGE, MERGE, "<");
        addImplicitResolver(Tag.NULL, NULL, "~nN\0");
        addImplicitResolver(Tag.NULL, EMPTY, null);
    }
}
