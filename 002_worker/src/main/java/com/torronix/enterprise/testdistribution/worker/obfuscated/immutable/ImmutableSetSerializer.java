/*
 * Serializes Java's unmodifiable set wrapper with Kryo, using the element format of the collection
 * base class. Elements are read into a LinkedHashSet, which keeps their written order, and the set
 * is then wrapped as unmodifiable. One shared instance is exposed, and the constructor marks the
 * type immutable, so Kryo copies return the original object.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.immutable;

import com.torronix.enterprise.testdistribution.worker.obfuscated.serializers.AbstractCollectionSerializer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ImmutableSetSerializer extends AbstractCollectionSerializer<Set<Object>, Collection<Object>> {
   public static final ImmutableSetSerializer INSTANCE = new ImmutableSetSerializer();

    private static final List<Class<?>> SUPPORTED_TYPES = Collections.singletonList(Collections.unmodifiableSet(Collections.emptySet()).getClass());

    private ImmutableSetSerializer() {
        setImmutable(true);
    }

    @Override
    protected List<Class<?>> getTypes() {
        return SUPPORTED_TYPES;
    }

    protected Set<Object> newSet(int size) {
        return new LinkedHashSet<>(size);
    }

    /**
     * A repeated element in the stream is dropped by add, leaving fewer elements than the count
     * read.
     */
    protected Consumer<Object> setAdder(Set<Object> s) {
        return s::add;
    }

    protected Set<Object> toImmutable(Set<Object> a) {
        return Collections.unmodifiableSet(a);
    }

    @Override
    protected Collection<Object> finishAccumulator(Set<Object> a) {
        return toImmutable(a);
    }

    @Override
    protected Consumer<Object> getAdder(Set<Object> s) {
        return setAdder(s);
    }

    @Override
    protected Set<Object> createAccumulator(int size) {
        return newSet(size);
    }
}
