// Stand-in for the build tool's API (org.gradle.*, its maker's, not fetched): a lazily computed value.
package org.gradle.api.provider;

import com.torronix.nullability.Nullable;

import org.gradle.api.Transformer;

public interface Provider<T> {
    @Nullable
    T getOrNull();

    default T get() {
        T value = getOrNull();
        if (value == null) {
            throw new IllegalStateException("The provider has no value");
        }
        return value;
    }

    /** A live view: the transformer runs on the value each time it is asked for; no value maps to no value. */
    default <S> Provider<S> map(Transformer<? extends S, ? super T> transformer) {
        return () -> {
            T value = getOrNull();
            return value == null ? null : transformer.transform(value);
        };
    }
}
