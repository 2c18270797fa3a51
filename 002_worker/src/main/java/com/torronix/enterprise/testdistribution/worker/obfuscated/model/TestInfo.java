/*
 * Describes one node of a test tree as an Immutables value: its TestInfoType kind, a technical
 * name, a display name and a parent test ID that may be null; create takes them in that order.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.nullability.Nullable;

import org.immutables.value.Value;

@Value.Immutable
public interface TestInfo {
    Class<? extends TestInfo> TYPE = ImmutableTestInfo.class;

    static TestInfo create(TestInfoType type, String technicalName, String displayName, @Nullable TestId parentId) {
        return ImmutableTestInfo.of(type, technicalName, displayName, parentId);
    }

    TestInfoType getType();

    String getTechnicalName();

    String getDisplayName();

    @Nullable
    TestId getParentId();

    enum TestInfoType {
        OTHER,
        PARTITION,
        ENGINE,
        CLASS,
        TEST
    }
}
