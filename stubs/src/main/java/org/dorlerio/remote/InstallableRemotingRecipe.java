// Stand-in for the org.dorlerio library (maker's own, not fetched): the recipes of a package that a
// remoting server installed, with the package version it installed and where from.
package org.dorlerio.remote;

import java.net.URL;
import java.util.List;

import lombok.Value;

import org.dorlerio.Recipe;

@Value
public class InstallableRemotingRecipe {
    List<Recipe> recipes;
    RecipePackageVersion recipePV;

    @Value
    public static class RecipePackageVersion {
        String packageId;
        String version;
        URL repository;
    }
}
