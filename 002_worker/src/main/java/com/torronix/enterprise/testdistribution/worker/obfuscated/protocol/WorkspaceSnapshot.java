/*
 * Collects the workspace roots, required files, processed resource paths and declared output paths
 * into one value.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.util.List;

import org.immutables.value.Value;

@Value.Immutable
public interface WorkspaceSnapshot {

    Class<? extends WorkspaceSnapshot> TYPE = RemoteWorkspaceOptionsImpl.class;

    /**
     * The four lists go positionally to RemoteWorkspaceOptionsImpl.of. Each list has a distinct
     * element type, so a call with the lists out of order fails to compile.
     */
    static WorkspaceSnapshot create(List<WorkspaceRoot> workspaceRoots, List<RequiredFile> requiredFiles, List<ProcessedResourcePath> processedResourcePaths, List<DeclaredOutputPath> declaredOutputPaths) {
        return RemoteWorkspaceOptionsImpl.of(workspaceRoots, requiredFiles, processedResourcePaths, declaredOutputPaths);
    }

    List<WorkspaceRoot> getWorkspaceRoots();

    List<RequiredFile> getRequiredFiles();

    List<ProcessedResourcePath> getProcessedResourcePaths();

    List<DeclaredOutputPath> getDeclaredOutputPaths();
}
