/*
 * Gathers include and exclude filters for test selection as an Immutables value: Gradle-style
 * includes, with command-line includes kept apart, Gradle-style excludes, tags and engines. Its
 * builder is exposed through a named subclass.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.Set;

import org.immutables.value.Value;

/**
 * copy = false means the generated class has no with-methods, so a changed criteria must be
 * rebuilt through builder or create.
 */
@Value.Immutable(copy = false)
public interface TestSelectionCriteria {
    Class<? extends TestSelectionCriteria> TYPE = ImmutableTestFilters.class;

    static TestSelectionCriteria create(Set<String> gradleStyleIncludes, Set<String> gradleStyleCommandLineIncludes, Set<String> gradleStyleExcludes, Set<String> includeTags, Set<String> excludeTags, Set<String> includeEngines, Set<String> excludeEngines) {
        // Fills all seven sets through the builder subclass and builds the value once.
        return builder()
            .setGradleStyleIncludes(gradleStyleIncludes)
            .setGradleStyleCommandLineIncludes(gradleStyleCommandLineIncludes)
            .setGradleStyleExcludes(gradleStyleExcludes)
            .setIncludeTags(includeTags)
            .setExcludeTags(excludeTags)
            .setIncludeEngines(includeEngines)
            .setExcludeEngines(excludeEngines)
            .build();
    }

    Set<String> getGradleStyleIncludes();

    Set<String> getGradleStyleCommandLineIncludes();

    Set<String> getGradleStyleExcludes();

    Set<String> getIncludeTags();

    Set<String> getExcludeTags();

    Set<String> getIncludeEngines();

    Set<String> getExcludeEngines();

    static TestSelectionCriteriaBuilder builder() {
        return new TestSelectionCriteriaBuilder();
    }

    class TestSelectionCriteriaBuilder extends ImmutableTestFilters.Builder {
    }
}
