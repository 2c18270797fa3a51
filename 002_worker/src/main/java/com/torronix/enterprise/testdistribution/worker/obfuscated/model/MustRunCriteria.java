/*
 * Pairs a set of class names with a set of annotation class names to include, stored as an
 * Immutables value.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Collections;
import java.util.Set;

import org.immutables.value.Value;

@Value.Immutable
public interface MustRunCriteria {
    Class<? extends MustRunCriteria> TYPE = ImmutableMustRunCriteria.class;
    /**
     * A single shared instance built from two empty sets; emptyMustRunCriteria always returns it.
     */
    MustRunCriteria EMPTY = create(Collections.emptySet(), Collections.emptySet());

    static MustRunCriteria emptyMustRunCriteria() {
        return EMPTY;
    }

    static MustRunCriteria create(Set<String> includeClasses, Set<String> includeAnnotationClasses) {
        return ImmutableMustRunCriteria.of(includeClasses, includeAnnotationClasses);
    }

    Set<String> getIncludeClasses();

    Set<String> getIncludeAnnotationClasses();
}
