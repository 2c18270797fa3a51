/*
 * Pairs a ClientPath and a directory flag with the FileHash of its content, describing one file
 * the worker requires.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import com.torronix.enterprise.testdistribution.worker.obfuscated.serialization.FileHash;

import org.immutables.value.Value;

@Value.Immutable
public interface RequiredFile {

    Class<? extends RequiredFile> TYPE = RequiredFileImpl.class;

    /**
     * Arguments go positionally to RequiredFileImpl.of in the declared order.
     */
    static RequiredFile create(ClientPath clientPath, boolean directory, FileHash contentHash) {
        return RequiredFileImpl.of(clientPath, directory, contentHash);
    }

    ClientPath getClientPath();

    boolean isDirectory();

    FileHash getContentHash();

}
