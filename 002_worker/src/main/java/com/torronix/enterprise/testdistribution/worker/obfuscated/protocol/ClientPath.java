/*
 * Describes a file location as a required path plus an optional relative path and an optional
 * workspace root name.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface ClientPath {

    Class<? extends ClientPath> TYPE = ImmutableClientPath.class;

    /**
     * ImmutableClientPath.of throws NullPointerException for a null path. The other two arguments
     * may be null, and equality compares all three fields.
     */
    static ClientPath create(String path, @Nullable String relativePath, @Nullable String workspaceRootName) {
        return ImmutableClientPath.of(path, relativePath, workspaceRootName);
    }

    String getPath();

    @Nullable
    String getRelativePath();

    @Nullable
    String getWorkspaceRootName();

}
