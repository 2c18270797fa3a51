/*
 * Defines the abstract message protocol: a root message type, an ordered collection of registered
 * types and the requireTags flag, with the reader, writer and byte-array operations left to
 * subclasses. Builders collect types in a LinkedHashMap keyed by class, so registration order is
 * preserved and a class registered twice keeps its first place. Both builder factories return a
 * Kryo-based builder. A builder seeded from an existing protocol starts with that protocol's types
 * in their old order, ahead of any new ones.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

import com.torronix.enterprise.testdistribution.worker.obfuscated.preconditions.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Protocol<T> {

    final Class<T> messageType;
    final Collection<TaggedType> supportedTypes;
    final boolean requireTags;

    protected Protocol(Class<T> messageClass, Collection<TaggedType> supportedTypes, boolean requireTags) {
        this.messageType = messageClass;
        this.supportedTypes = supportedTypes;
        this.requireTags = requireTags;
    }

    public static <T, O extends OutputStream, I extends InputStream> Builder<T, I, O> builder(Class<T> messageClass) {
        return new KryoProtocol.KryoBuilder<>(messageClass);
    }

    public static <T, O extends OutputStream, I extends InputStream> Builder<T, I, O> builder(Protocol<T> initialProtocol) {
        // Only a V2 protocol can seed a builder; anything else fails, with the protocol itself as
        // the message.
        Preconditions.checkArgument(initialProtocol.version() == ProtocolVersion.V2, () -> initialProtocol);

        return new KryoProtocol.KryoBuilder<>(initialProtocol);
    }

    public abstract ProtocolVersion version();

    public abstract Reader<T> reader(InputStream inputStream);

    public abstract Writer<T> writer(OutputStream outputStream);

    public abstract T deserialize(byte[] serialized);

    public abstract byte[] serialize(T value);

    public interface Reader<T> {

        T read();
    }

    public interface Writer<T> {

        void write(T message);
    }

    public static abstract class RegistryBase<K, T> {

        final Map<K, TaggedType> types = new LinkedHashMap<>();
        final Class<T> messageType;

        RegistryBase(Class<T> messageType) {this.messageType = messageType;}

        public abstract Protocol<T> build();
    }

    public abstract static class Builder<T, I extends InputStream, O extends OutputStream> extends RegistryBase<Class<?>, T> {

        Builder(Class<T> messageType) {
            super(messageType);
        }

        Builder(Protocol<T> protocol) {
            this(protocol.messageType);

            // Copies the seed protocol's types keyed by class, keeping their order.
            protocol.supportedTypes.forEach(taggedType -> types.put(taggedType.type, taggedType));
        }

        @SafeVarargs
        public final Builder<T, I, O> with(Class<? extends T> clazz, Class<? extends T>... clazzs) {
            return register(clazz, clazzs);
        }

        public Builder<T, I, O> with(Class<? extends T> clazz) {
            return register(clazz);
        }

        /**
         * The first type is registered before the rest, so register(A, B, C) yields the order A,
         * B, C.
         */
        public Builder<T, I, O> register(Class<?> type, Class<?>... types) {
            register(type);
            Arrays.stream(types).forEach(this::register);
            return this;
        }

        /**
         * Registers types that travel inside messages, in the order given.
         */
        public Builder<T, I, O> valueTypes(Class<?>... types) {
            Arrays.stream(types).forEach(this::register);
            return this;
        }

        /**
         * Registers message types, in the order given.
         */
        @SafeVarargs
        public final Builder<T, I, O> messageTypes(Class<? extends T>... types) {
            Arrays.stream(types).forEach(this::register);
            return this;
        }

        /**
         * registerTypes and registerMessages are aliases for valueTypes and messageTypes. All of
         * these end in register(Class), so only the order of calls matters, not which method was
         * used.
         */
        public Builder<T, I, O> registerTypes(Class<?>... types) {
            return valueTypes(types);
        }

        @SafeVarargs
        public final Builder<T, I, O> registerMessages(Class<? extends T>... types) {
            return messageTypes(types);
        }

        public Builder<T, I, O> register(Class<?> type) {
            // Registering a type again does nothing and does not move it, so a repeat registration
            // cannot shift the ids of later types.
            if (!types.containsKey(type)) {
                types.put(type, TaggedType.of(type));
            }
            return this;
        }
    }

    /**
     * Pairs a type with a tag. of() always gives tag 0, so such a type counts as untagged and gets
     * the next free id rather than 64 plus a tag.
     */
    static class TaggedType {

        final int tag;
        final Class<?> type;

        private TaggedType(int tag, Class<?> type) {
            this.tag = tag;
            this.type = type;
        }

        static TaggedType of(Class<?> type) {
            return new TaggedType(0, type);
        }

        boolean isTagged() {
            return tag > 0;
        }
    }
}
