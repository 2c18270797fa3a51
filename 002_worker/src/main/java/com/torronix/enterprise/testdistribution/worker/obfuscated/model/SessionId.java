package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one test session; its text form is what replaces the session id placeholder in the
 * forked JVM's arguments.
 */
public final class SessionId {
    private final UUID id;

    /**
     * Leaves id null, so equals, hashCode and toString would throw on an instance built here.
     */
    private SessionId() {
        this.id = null;
    }

    private SessionId(UUID id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    /**
     * A null UUID fails with a NullPointerException naming "id", so instances from this factory
     * always carry an id.
     */
    public static SessionId of(UUID id) {
        return new SessionId(id);
    }

    @Override
    public boolean equals(Object another) {
        return another instanceof SessionId && id.equals(((SessionId) another).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
