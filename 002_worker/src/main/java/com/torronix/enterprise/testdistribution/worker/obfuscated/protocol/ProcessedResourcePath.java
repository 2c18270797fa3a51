/*
 * Immutable path string paired with a charset. create stores the charset's canonical name from
 * Charset.name(), so the value holds only two Strings.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.nio.charset.Charset;

import org.immutables.value.Value;

@Value.Immutable
public interface ProcessedResourcePath {
    Class<? extends ProcessedResourcePath> TYPE = ProcessedResourcePathImpl.class;

    static ProcessedResourcePath create(String path, Charset charset) {
        return ProcessedResourcePathImpl.of(path, charset.name());
    }

    String getPath();

    String getCharset();
}
