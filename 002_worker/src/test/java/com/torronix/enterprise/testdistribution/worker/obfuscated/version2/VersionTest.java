/*
 * Checks that Version.parse("1.0-RC1") equals Version.parse("1.0.0-rc1"), and that these equal
 * versions also share a hash code.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.version2;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VersionTest {

    @Test
    void equalVersionsShareAHashCode() {
        Version version = Version.parse("1.0-RC1");
        Version same = Version.parse("1.0.0-rc1");
        assertEquals(version, same);
        assertEquals(version.hashCode(), same.hashCode());
    }
}
