// Stand-in for the build tool (org.gradle.*, its maker's, not fetched), the host's side: a settable lazy value with a convention.
package org.gradle.api.internal.provider;

import com.torronix.nullability.Nullable;

import org.gradle.api.provider.Property;
import org.gradle.api.provider.Provider;

public class DefaultProperty<T> implements Property<T> {
    @Nullable
    private Provider<? extends T> value;
    @Nullable
    private Provider<? extends T> convention;

    @Override
    public void set(@Nullable T value) {
        this.value = value == null ? null : () -> value;
    }

    @Override
    public void set(Provider<? extends T> provider) {
        this.value = provider;
    }

    @Override
    public Property<T> convention(Provider<? extends T> provider) {
        this.convention = provider;
        return this;
    }

    @Override
    public T getOrNull() {
        Provider<? extends T> source = value != null ? value : convention;
        return source == null ? null : source.getOrNull();
    }
}
