/*
 * Wraps a single major Java version number, built through RemoteJavaVersionImpl.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.protocol;

import org.immutables.value.Value;

@Value.Immutable
public interface RemoteJavaVersion {

    Class<? extends RemoteJavaVersion> TYPE = RemoteJavaVersionImpl.class;

    static RemoteJavaVersion create(int majorVersion) {
        return RemoteJavaVersionImpl.of(majorVersion);
    }

    /** 8 for Java 8, 11, etc. **/
    int getMajorVersion();
}
