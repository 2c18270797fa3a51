/*
 * Holds the class names and annotation class names to include, as an Immutables value built by
 * create.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface LocalExecutionCriteria {
    Class<? extends LocalExecutionCriteria> TYPE = ImmutableLocalExecutionCriteria.class;
    /**
     * Built once when the interface initialises, and emptyLocalExecutionCriteria returns this same
     * instance each time, so identity checks against EMPTY hold.
     */
    LocalExecutionCriteria EMPTY = create(Collections.emptySet(), Collections.emptySet());

    static LocalExecutionCriteria emptyLocalExecutionCriteria() {
        return EMPTY;
    }

    static LocalExecutionCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        return ImmutableLocalExecutionCriteria.of(includeClasses, includeAnnotationClasses);
    }

    Set<String> getIncludeClasses();

    Set<String> getIncludeAnnotationClasses();
}
