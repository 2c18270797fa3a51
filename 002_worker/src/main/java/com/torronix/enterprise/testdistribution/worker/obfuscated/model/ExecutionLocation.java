/*
 * Represents where tests run as an immutable value wrapping a string such as "execution=local".
 * Only the locations local and remote are accepted. toString returns the wrapped string, so a
 * location can be used directly as text.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.enterprise.testdistribution.worker.obfuscated.preconditions.Preconditions;

import org.immutables.value.Value;

@Value.Immutable
public abstract class ExecutionLocation {
    public static final Class<? extends ExecutionLocation> TYPE = ImmutableExecutionLocation.class;

    public static final ExecutionLocation LOCAL_EXECUTION = execution("local");
    public static final ExecutionLocation REMOTE_EXECUTION = execution("remote");

    public static ExecutionLocation execution(String location) {
        // Any other value fails this check before a value is built; null also fails because
        // neither equals call matches it.
        Preconditions.checkArgument("local".equals(location) || "remote".equals(location), () -> "Only local/remote execution is supported, but was: " + location);
        // The prefix is stored with the location, so LOCAL_EXECUTION prints as execution=local.
        return ImmutableExecutionLocation.of("execution=" + location);
    }

    abstract String asString();

    @Override
    public String toString() {
        return asString();
    }


}
