/*
 * Installs a recipe package through a remoting server. resolve starts a server from the supplier
 * and hands both the server and the supplier to a RemotingRecipeManager. It installs by artifact
 * id and version only, against one PackageSource per configured repository that carries that
 * repository's credentials and the skipSsl flag. Try-with-resources closes the server once
 * installation returns, and any exception is rethrown wrapped in a RuntimeException.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.config.ArtifactRepository;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.dorlerio.ExecutionContext;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.maven.tree.GroupArtifactVersion;
import org.dorlerio.remote.InstallableRemotingRecipe;
import org.dorlerio.remote.PackageSource;
import org.dorlerio.remote.RemotingRecipeManager;
import org.dorlerio.remote.RemotingServerEngine;

public final class RemoteRecipeResolver {

    public static InstallableRemotingRecipe resolve(GroupArtifactVersion recipeGav,
                                                    List<ArtifactRepository> artifactRepositories,
                                                    boolean skipSsl,
                                                    boolean isEnableDefaultRemoteRepositories,
                                                    Supplier<? extends RemotingServerEngine> remotingServerEngineSupplier) {
        try (RemotingServerEngine server = remotingServerEngineSupplier.get()) {
            server.start();
            // A fresh in-memory context is created for each install, so no state carries over
            // between calls.
            ExecutionContext ctx = new InMemoryExecutionContext();
            RemotingRecipeManager remotingRecipeManager = new RemotingRecipeManager(server,
                (Supplier<RemotingServerEngine>) remotingServerEngineSupplier);
            return remotingRecipeManager.install(
                recipeGav.getArtifactId(),
                recipeGav.getVersion(),
                artifactRepositories.stream()
                .map(artifactRepository -> new PackageSource(
                        artifactRepository.getUrl(),
                        extractCredentials(artifactRepository),
                        null,
                        skipSsl))
                .collect(Collectors.toList()),
                isEnableDefaultRemoteRepositories,
                ctx
            );
        }
        catch (Exception e) {
            // Failures from starting, installing or closing all surface to the caller as unchecked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * A username and password take priority. Otherwise an authorization value is sent with an
     * empty username, and with neither the method returns null for no credential.
     */
    private static PackageSource.Credential extractCredentials(ArtifactRepository artifactRepository) {
        if (artifactRepository.isUsernamePassword()) {
            return new PackageSource.Credential(artifactRepository.getUsername(), artifactRepository.getPassword());
        }
        else if (artifactRepository.getAuthorization() != null) {
            return new PackageSource.Credential("", artifactRepository.getAuthorization().getValue());
        }
        return null;
    }
}
