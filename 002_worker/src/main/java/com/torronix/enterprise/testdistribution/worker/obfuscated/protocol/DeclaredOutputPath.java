/*
 * Models an output path as a ClientPath and a directory flag. It can be linked to an ancestor
 * output path together with a path relative to that ancestor, so nested entries form a chain up to
 * a root.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface DeclaredOutputPath {

    Class<? extends DeclaredOutputPath> TYPE = DeclaredOutputPathImpl.class;

    /**
     * Passes null for both ancestor fields, so isNested returns false.
     */
    static DeclaredOutputPath root(ClientPath clientPath, boolean directory) {
        return DeclaredOutputPathImpl.of(clientPath, directory, null, null);
    }

    /**
     * Sets the ancestor and its relative path together. isNested checks only the ancestor.
     */
    static DeclaredOutputPath nested(ClientPath clientPath, boolean directory, DeclaredOutputPath ancestor, String ancestorRelativePath) {
        return DeclaredOutputPathImpl.of(clientPath, directory, ancestor, ancestorRelativePath);
    }

    ClientPath getClientPath();

    boolean isDirectory();

    @Nullable
    DeclaredOutputPath getAncestor();

    @Nullable
    String getAncestorRelativePath();

    default boolean isNested() {
        return getAncestor() != null;
    }

}
