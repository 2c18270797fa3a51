package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

import java.util.regex.Pattern;

import org.immutables.value.Value;

/**
 * A hash of a file.
 */
@Value.Immutable
public interface FileHash {

    /**
     * Lowercase letters and digits only, one to 128 characters; the pattern is declared here but
     * nothing in this interface applies it to namespace().
     */
    static final Pattern NAMESPACE_PATTERN = Pattern.compile("[a-z0-9]{1,128}");

    static FileHash create(String namespace, String value) {
        return ImmutableFileHash.of(namespace, value);
    }

    String namespace();

    /**
     * The hash of the file.
     *
     * @return a textual representation of the hash.
     */
    String value();

}
