/*
 * Carries include sets of class names and annotation class names for remote execution as an
 * Immutables value; EMPTY is created once from two empty sets.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface RemoteExecutionCriteria {
    Class<? extends RemoteExecutionCriteria> TYPE = ImmutableRemoteExecutionCriteria.class;
    /**
     * emptyRemoteExecutionCriteria returns this one instance, so every empty criteria obtained
     * there is the same object.
     */
    RemoteExecutionCriteria EMPTY = create(Collections.emptySet(), Collections.emptySet());

    static RemoteExecutionCriteria emptyRemoteExecutionCriteria() {
        return EMPTY;
    }

    /**
     * The includes are handed to ImmutableRemoteExecutionCriteria, which builds the value.
     */
    static RemoteExecutionCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        return ImmutableRemoteExecutionCriteria.of(includeClasses, includeAnnotationClasses);
    }

    Set<String> getIncludeClasses();

    Set<String> getIncludeAnnotationClasses();
}
