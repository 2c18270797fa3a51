/*
 * Names a workspace root and gives its path, built through RemoteWorkspaceRootImpl.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable
public interface WorkspaceRoot {

    Class<? extends WorkspaceRoot> TYPE = RemoteWorkspaceRootImpl.class;

    static WorkspaceRoot create(String name, String path) {
        return RemoteWorkspaceRootImpl.of(name, path);
    }

    String getName();

    String getPath();
}
