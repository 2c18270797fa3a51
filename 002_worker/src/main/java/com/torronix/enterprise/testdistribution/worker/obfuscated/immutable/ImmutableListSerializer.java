/*
 * Serializes Java's unmodifiable list wrapper with Kryo, using the element format of the
 * collection base class. On read, elements go into a new ArrayList sized to the count and are then
 * wrapped as unmodifiable. One shared instance is exposed, and the constructor marks the type
 * immutable, so Kryo copies return the original object.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.immutable;

import com.torronix.enterprise.testdistribution.worker.obfuscated.serializers.AbstractCollectionSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class ImmutableListSerializer extends AbstractCollectionSerializer<List<Object>, Collection<Object>> {
   public static final ImmutableListSerializer INSTANCE = new ImmutableListSerializer();

    /**
     * Only the class that unmodifiableList returns for an empty list is registered. It is taken
     * from a live instance because that wrapper class is not public.
     */
    private static final List<Class<?>> SUPPORTED_TYPES = Collections.singletonList(Collections.unmodifiableList(Collections.emptyList()).getClass());

    private ImmutableListSerializer() {
        setImmutable(true);
    }

    @Override
    protected List<Class<?>> getTypes() {
        return SUPPORTED_TYPES;
    }

    /**
     * Elements are added in read order, so the list keeps the order in which they were written.
     */
    protected List<Object> newList(int size) {
        return new ArrayList<>(size);
    }

    protected Consumer<Object> listAdder(List<Object> l) {
        return l::add;
    }

    protected List<Object> toImmutable(List<Object> l) {
        return Collections.unmodifiableList(l);
    }

    @Override
    protected Collection<Object> finishAccumulator(List<Object> a) {
        return toImmutable(a);
    }

    @Override
    protected Consumer<Object> getAdder(List<Object> l) {
        return listAdder(l);
    }

    @Override
    protected List<Object> createAccumulator(int size) {
        return newList(size);
    }
}
