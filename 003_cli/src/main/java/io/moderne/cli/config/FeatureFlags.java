/*
 * Immutable holder of CLI feature toggles; withIndexRecipes returns a changed copy.
 */
package io.moderne.cli.config;

import lombok.Value;
import lombok.With;

@With
@Value
public class FeatureFlags {
    boolean indexRecipes;
}
