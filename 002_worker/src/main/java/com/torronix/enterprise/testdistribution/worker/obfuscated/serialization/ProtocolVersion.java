package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

/**
 * Versions of different supported protocols
 */
public enum ProtocolVersion {
    /**
     * The order of constants matters: the enum is registered with Kryo, whose default enum
     * serializer writes the constant's position.
     */
    V1,

    V2
}
