package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import java.nio.charset.Charset;

import org.immutables.value.Value;

@Value.Immutable
public interface PathCharset {
    Class<? extends PathCharset> TYPE = ProcessedResourcePathImpl.class;

    static PathCharset create(String path, Charset charset) {
        return ProcessedResourcePathImpl.of(path, charset.name());
    }

    String getPath();

    String getCharset();
}
