// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a settable lazy value.
package org.gradle.api.provider;

import com.torronix.nullability.Nullable;

public interface Property<T> extends Provider<T> {
    void set(@Nullable T value);

    void set(Provider<? extends T> provider);

    /** The value used while none is set. */
    Property<T> convention(Provider<? extends T> provider);
}
