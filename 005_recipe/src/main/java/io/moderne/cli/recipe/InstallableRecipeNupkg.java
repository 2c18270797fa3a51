/*
 * Immutable holder for the recipes found in one package, together with its package id, package
 * version, requested version and an optional repository URL.
 */
package io.moderne.cli.recipe;

import java.net.URL;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;

@Getter
@AllArgsConstructor
public class InstallableRecipeNupkg {
    private final List<Recipe> recipes;
    private final String packageId;
    private final String packageVersion;
    private final String requestedVersion;
    private final @Nullable URL repository;
}
