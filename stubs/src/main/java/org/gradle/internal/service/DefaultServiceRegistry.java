// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): the host's services, each under its type, with a parent registry.
package org.gradle.internal.service;

import com.torronix.nullability.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultServiceRegistry implements ServiceRegistry {
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    @Nullable
    private final ServiceRegistry parent;

    public DefaultServiceRegistry(@Nullable ServiceRegistry parent) {
        this.parent = parent;
    }

    public <T> DefaultServiceRegistry add(Class<T> serviceType, T service) {
        services.put(serviceType, service);
        return this;
    }

    @Override
    public <T> T get(Class<T> serviceType) {
        Object service = services.get(serviceType);
        if (service != null) {
            return serviceType.cast(service);
        }
        if (parent == null) {
            throw new IllegalArgumentException("No service of type " + serviceType.getName());
        }
        return parent.get(serviceType);
    }
}
