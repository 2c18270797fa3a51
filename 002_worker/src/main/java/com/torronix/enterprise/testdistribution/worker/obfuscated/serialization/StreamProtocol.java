/*
 * Ties a Protocol to input, output and second output stream types through its type parameters
 * only; the constructor just passes the message type, types and requireTags on to Protocol.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Protocol bound to concrete input and output stream types.
 */
abstract class StreamProtocol<T, I extends InputStream, O extends OutputStream, O2 extends OutputStream> extends Protocol<T> {

    StreamProtocol(Class<T> messageClass, Collection<TaggedType> supportedTypes, boolean requireTags) {
        super(messageClass, supportedTypes, requireTags);
    }

}
