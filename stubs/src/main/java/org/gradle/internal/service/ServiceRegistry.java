// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the host's services.
package org.gradle.internal.service;

public interface ServiceRegistry {
    /** Fails when there is no service of the type. */
    <T> T get(Class<T> serviceType);
}
