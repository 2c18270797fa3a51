// Stand-in for the org.dorlerio library (maker's own, not fetched): a recipe that runs in a remoting
// server, described by the descriptor the server reported.
package org.dorlerio.remote;

import java.util.Set;
import java.util.function.Supplier;

import org.dorlerio.Recipe;
import org.dorlerio.config.RecipeDescriptor;

public class RemotingRecipe extends Recipe {
    private final transient RecipeDescriptor descriptor;
    private final transient Supplier<? extends RemotingServerEngine> engine;
    private final transient Class<? extends RemotingServerEngine> engineType;

    public RemotingRecipe(RecipeDescriptor descriptor, Supplier<? extends RemotingServerEngine> engine,
                          Class<? extends RemotingServerEngine> engineType) {
        this.descriptor = descriptor;
        this.engine = engine;
        this.engineType = engineType;
    }

    @Override
    public String getName() {
        return descriptor.getName();
    }

    @Override
    public String getDisplayName() {
        return descriptor.getDisplayName();
    }

    @Override
    public String getDescription() {
        return descriptor.getDescription();
    }

    @Override
    public Set<String> getTags() {
        return descriptor.getTags();
    }

    @Override
    public RecipeDescriptor getDescriptor() {
        return descriptor;
    }

    public Class<? extends RemotingServerEngine> getEngineType() {
        return engineType;
    }
}
