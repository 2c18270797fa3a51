/*
 * Serializes Java's unmodifiable map wrapper with Kryo, using the key and value format of the map
 * base class. Entries are read into a LinkedHashMap, which keeps the order they were written in,
 * and the map is then wrapped as unmodifiable. One shared instance is exposed, and the constructor
 * marks the type immutable, so Kryo copies return the original object.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.immutable;

import com.torronix.enterprise.testdistribution.worker.obfuscated.serializers.AbstractMapSerializer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ImmutableMapSerializer extends AbstractMapSerializer<Map<Object, Object>> {
    public static final ImmutableMapSerializer INSTANCE = new ImmutableMapSerializer();

    /**
     * The registered class is taken from a live empty wrapper because the wrapper class itself is
     * not public.
     */
    private static final List<Class<?>> SUPPORTED_TYPES = Collections.singletonList(Collections.unmodifiableMap(Collections.emptyMap()).getClass());

    private ImmutableMapSerializer() {
        setImmutable(true);
    }

    @Override
    protected List<Class<?>> getTypes() {
        return SUPPORTED_TYPES;
    }

    protected Map<Object, Object> newMap(int expectedSize) {
        return new LinkedHashMap<>(expectedSize);
    }

    /**
     * If the stream holds a key twice, put keeps the later value, and the map ends up smaller than
     * the count read.
     */
    protected BiConsumer<Object, Object> mapPutter(Map<Object, Object> l) {
        return l::put;
    }

    protected Map<Object, Object> toImmutable(Map<Object, Object> l) {
        return Collections.unmodifiableMap(l);
    }

    @Override
    protected Map<Object, Object> finishAccumulator(Map<Object, Object> a) {
        return toImmutable(a);
    }

    @Override
    protected BiConsumer<Object, Object> getPutter(Map<Object, Object> l) {
        return mapPutter(l);
    }

    @Override
    protected Map<Object, Object> createAccumulator(int expectedSize) {
        return newMap(expectedSize);
    }
}
