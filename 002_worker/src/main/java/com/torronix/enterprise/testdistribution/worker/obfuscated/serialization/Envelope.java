package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

/**
 * Holds wire id 36 among the fixed registrations of {@link KryoProtocol}, so the ids after it keep
 * their numbers; nothing in the worker sends one.
 */
final class Envelope {

    /**
     * Never instantiated; only its registration slot matters.
     */
    private Envelope() {
    }
}
