package io.moderne.cli.recipe;

import lombok.Value;

import org.dorlerio.maven.tree.ResolvedGroupArtifactVersion;

/**
 * One install of a recipe artifact: the job that installed it, the version asked for and the
 * artifact resolved.
 */
@Value
public class RecipeDeployment {
    String jobId;
    String requestedVersion;
    /**
     * The artifact as resolved, next to the version that was asked for.
     */
    ResolvedGroupArtifactVersion gav;
}
