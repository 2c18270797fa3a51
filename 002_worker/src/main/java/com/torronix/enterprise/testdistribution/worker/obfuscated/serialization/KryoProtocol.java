/*
 * Serializes messages of one root type with Kryo in the ProtocolVersion.V2 format, either to byte
 * arrays or over streams. Kryo instances are not thread-safe, so each read or write borrows one
 * from a shared pool. Every pooled instance is built by createKryo with the same registry:
 * built-in collection and value types at fixed ids, then the builder's types in registration
 * order. Registration is required and ids depend on that order, so a writer and a reader must be
 * built with the same types, in the same order, and with the same requireTags setting.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serialization;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;
import com.esotericsoftware.kryo.kryo5.SerializerFactory;
import com.esotericsoftware.kryo.kryo5.io.ByteBufferOutput;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.util.Pool;
import com.torronix.enterprise.testdistribution.worker.obfuscated.immutable.ImmutableListSerializer;
import com.torronix.enterprise.testdistribution.worker.obfuscated.immutable.ImmutableMapSerializer;
import com.torronix.enterprise.testdistribution.worker.obfuscated.immutable.ImmutableSetSerializer;
import com.torronix.enterprise.testdistribution.worker.obfuscated.preconditions.Preconditions;
import com.torronix.nullability.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * V2 implementation of {@link Protocol}
 */
class KryoProtocol<T> extends StreamProtocol<T, Input, Output, ByteBufferOutput> {

    static {
        // Sets the property Kryo reads to decide on sun.misc.Unsafe use. The static initializer
        // runs before this class creates any Kryo, so instances built here see it set to false.
        System.setProperty("kryo.unsafe", "false");
    }

    /**
     * The first argument makes the pool thread-safe, and the second holds idle instances through
     * soft references. Idle Kryo instances may be reclaimed under memory pressure, and create
     * rebuilds them on demand.
     */
    private final Pool<Kryo> kryoPool = new Pool<Kryo>(true, true) {
        @Override
        protected Kryo create() {
            return createKryo();
        }
    };

    KryoProtocol(Class<T> messageClass, Collection<TaggedType> supportedTypes, boolean requireTags) {
        super(messageClass, supportedTypes, requireTags);
    }

    @Override
    public ProtocolVersion version() {
        return ProtocolVersion.V2;
    }

    /**
     * Builds one fully configured Kryo; every pooled instance comes from here, so all of them
     * assign identical registration ids.
     */
    private Kryo createKryo() {
        Kryo newKryo = new Kryo();
        // With registration required, writing an unregistered class fails instead of embedding its
        // class name, so every type on the wire must be registered at both ends.
        newKryo.setRegistrationRequired(true);
        // Reference tracking is off, so an object reached twice in one graph is written twice and
        // comes back as two separate copies.
        newKryo.setReferences(false);
        if (requireTags) {
            // Tagged field serialization identifies fields by tag numbers, such as the tags 1 and
            // 2 on ImmutableFileHash. Reading unknown tag data lets a reader skip fields it does
            // not know instead of failing.
            SerializerFactory.TaggedFieldSerializerFactory serializerFactory = new SerializerFactory.TaggedFieldSerializerFactory();
            serializerFactory.getConfig().setReadUnknownTagData(true);
            newKryo.setDefaultSerializer(serializerFactory);
        }
        registerTypes(newKryo);

        // Ids above 64 belong to tagged types, which go to 64 plus their tag; creation fails if
        // the built-in registrations have already pushed the next free id past that point.
        if (newKryo.getNextRegistrationId() > 64) {
            throw new IllegalStateException("Too many types already registered");
        }

        // Every TaggedType the builder creates has tag 0, so these types take the next free id in
        // builder order. Registering the same types in a different order changes their ids and
        // breaks compatibility with peers.
        supportedTypes.forEach(taggedType -> {
            if (taggedType.isTagged()) {
                newKryo.register(taggedType.type, 64 + taggedType.tag);
            } else {
                newKryo.register(taggedType.type);
            }
        });

        return newKryo;
    }

    /**
     * The fixed ids 20 to 38 are part of the wire format: changing, swapping or reusing any of
     * them makes bytes unreadable by peers built with the old table.
     */
    private static void registerTypes(Kryo kryo) {
        //Make sure that we didn't mess up the default registry
        Preconditions.checkState(kryo.getNextRegistrationId() == 9, () -> "Default Kryo registry changed!");

        kryo.register(ArrayList.class, 20);
        kryo.register(LinkedHashSet.class, 21);
        kryo.register(LinkedHashMap.class, 22);


        // Each immutable collection serializer must claim exactly one registration; the returned
        // count is checked so that no extra class silently takes an id.
        Preconditions.checkState(ImmutableListSerializer.INSTANCE.register(kryo, 23) == 1, () -> "Serializer registered too many types");
        Preconditions.checkState(ImmutableSetSerializer.INSTANCE.register(kryo, 24) == 1, () -> "Serializer registered too many types");
        Preconditions.checkState(ImmutableMapSerializer.INSTANCE.register(kryo, 25) == 1, () -> "Serializer registered too many types");

        // Empty collections
        kryo.register(Collections.EMPTY_LIST.getClass(), 26);
        kryo.register(Collections.EMPTY_SET.getClass(), 27);
        kryo.register(Collections.EMPTY_MAP.getClass(), 28);

        // Singleton collections
        kryo.register(Collections.singletonList(null).getClass(), 29);
        kryo.register(Collections.singleton(null).getClass(), 30);
        kryo.register(Collections.singletonMap(null, null).getClass(), 31);

        // Primitives
        kryo.register(byte[].class, 32);

        // Java 8 types
        kryo.register(Duration.class, 33);

        // UUID and StackTraceElement get custom serializers here. The other registrations use the
        // serializer Kryo selects for their class, or the tagged field factory when requireTags is
        // set.
        kryo.register(UUID.class, new UuidSerializer(), 34);
        kryo.register(StackTraceElement.class, new StackTraceElementSerializer(), 35);

        kryo.register(Envelope.class, 36);
        kryo.register(ImmutableFileHash.class, 37);
        kryo.register(ProtocolVersion.class, 38);
    }

    @Override
    public Reader<T> reader(InputStream inputStream) {
        // One Input wraps the stream for the reader's whole lifetime. It reads ahead into its
        // buffer, so bytes of later messages may already be taken from the stream, and the stream
        // should be read only through this reader.
        Input input = new Input(inputStream);
        return () -> readObject(input);
    }

    @Override
    public Writer<T> writer(OutputStream outputStream) {
        // Flushes after each message so that a peer reading the stream receives it at once.
        return writer(outputStream, true);
    }

    public Writer<T> writer(OutputStream outputStream, boolean flushAfterWrite) {
        // With flushAfterWrite false, bytes stay in the Output's buffer and reach the stream only
        // when that buffer fills, because the returned Writer has no flush of its own.
        Output output = new Output(outputStream);
        return new Writer<T>() {
            @Override
            public void write(T message) {
                writeObject(message, output);
                if (flushAfterWrite) {
                    output.flush();
                }
            }
        };
    }

    @Override
    public T deserialize(byte[] serialized) {
        // Unlike the reader, this requires the array to hold exactly one message (see readAll).
        Input input = new Input(serialized);
        return readAll(input);
    }

    @Override
    public byte[] serialize(T value) {
        // Starts with a 4096-byte buffer, and the maximum of -1 lets it grow without limit.
        // toBytes returns only the bytes written, so a 10-byte message yields a 10-byte array.
        Output output = new Output(4096, -1);
        writeObject(value, output);
        return output.toBytes();
    }

    protected T readAll(Input input) {
        T result = readObject(input);

        // Trailing bytes are rejected rather than ignored. For example, an array holding two
        // messages fails once the first is read, and the error shows up to ten of the leftover
        // bytes.
        if (!input.end()) {
            throw new IllegalArgumentException("Did not consume the entire input! Read '" + result + "', remaining next bytes: " + remainingPreview(input));
        }
        return result;
    }

    private static String remainingPreview(Input input) {
        try {
            // Reads at most 10 bytes, or fewer when less remains, for the error message; if
            // available() throws, the preview is N/A.
            return Arrays.toString(input.readBytes(Math.min(10, input.available())));
        } catch (IOException ignored) {
            return "N/A";
        }
    }

    public T readObject(Input input) {
        Kryo kryo = kryoPool.obtain();
        try {
            // Reads the registration id first, then decodes the object with that class's
            // serializer. The cast throws ClassCastException if the result is not of the message
            // type, while a null passes through.
            Object result = kryo.readClassAndObject(input);
            return messageType.cast(result);
        } finally {
            // The instance is returned in finally so that a failed read or write does not drain
            // the pool.
            kryoPool.free(kryo);
        }
    }

    public void writeObject(T object, Output output) {
        Kryo kryo = kryoPool.obtain();
        try {
            kryo.writeClassAndObject(output, object);
        } finally {
            kryoPool.free(kryo);
        }
    }

    /**
     * This builder carries requireTags. A fresh builder leaves it false, while one seeded from an
     * existing protocol inherits it along with that protocol's types.
     */
    public static class KryoBuilder<T, I extends InputStream, O extends OutputStream> extends Builder<T, I, O> {

        private boolean requireTags;

        KryoBuilder(Class<T> messageClass) {
            super(messageClass);
        }

        KryoBuilder(Protocol<T> protocol) {
            super(protocol);
            requireTags = protocol.requireTags;
        }

        public KryoProtocol<T> buildProtocol() {
            // Types are passed in the map's insertion order, which fixes their registration ids in
            // createKryo.
            return new KryoProtocol<>(messageType, types.values(), requireTags);
        }

        @Override
        public Protocol build() {
            return buildProtocol();
        }
    }

    /**
     * Writes a UUID as two 8-byte longs, most significant first, for 16 bytes in all; read
     * consumes them in the same order.
     */
    private static class UuidSerializer extends Serializer<UUID> {

        public void writeUuid(Kryo kryo, Output output, UUID uuid) {
            output.writeLong(uuid.getMostSignificantBits());
            output.writeLong(uuid.getLeastSignificantBits());
        }

        public UUID readUuid(Kryo kryo, Input input, Class<? extends UUID> aClass) {
            long mostSig = input.readLong();
            long leastSig = input.readLong();
            return new UUID(mostSig, leastSig);
        }

        private UuidSerializer() {
            // Marking the serializer immutable lets Kryo's copy return the same UUID instead of
            // building a new one.
            setImmutable(true);
        }

        @Override
        public UUID read(Kryo kryo, Input input, Class type) {
            return readUuid(kryo, input, (Class<? extends UUID>) type);
        }

        @Override
        public void write(Kryo kryo, Output output, UUID object) {
            writeUuid(kryo, output, object);
        }
    }

    /**
     * Writes six strings and then the line number, in a fixed order that read mirrors. On runtimes
     * without the class loader, module and version getters, those three strings are written as
     * null.
     */
    private static class StackTraceElementSerializer extends Serializer<StackTraceElement> {

        public void writeStackTraceElement(Kryo kryo, Output output, StackTraceElement ste) {
            output.writeString(invokeNoArgGetter(ste, "getClassLoaderName"));
            output.writeString(invokeNoArgGetter(ste, "getModuleName"));
            output.writeString(invokeNoArgGetter(ste, "getModuleVersion"));
            output.writeString(ste.getClassName());
            output.writeString(ste.getMethodName());
            output.writeString(ste.getFileName());
            // Uses a positive-optimized varint, so small line numbers take one byte while a
            // negative value such as -2 takes five.
            output.writeVarInt(ste.getLineNumber(), true);
        }

        public StackTraceElement readStackTraceElement(Kryo kryo, Input input, Class<? extends StackTraceElement> aClass) {
            String classLoaderName = input.readString();
            String moduleName = input.readString();
            String moduleVersion = input.readString();
            String className = input.readString();
            String methodName = input.readString();
            String fileName = input.readString();
            int lineNumber = input.readVarInt(true);

            // Prefers the seven-argument constructor, which keeps the loader and module data.
            // Where that constructor is missing or fails, it falls back to the four-argument one
            // and drops those three fields.
            try {
                return StackTraceElement.class.getDeclaredConstructor(
                        String.class, String.class, String.class, String.class, String.class, String.class, int.class)
                    .newInstance(classLoaderName, moduleName, moduleVersion, className, methodName, fileName, lineNumber);

            } catch (NoSuchMethodException |
                     InvocationTargetException |
                     InstantiationException |
                     IllegalAccessException e) {
                return new StackTraceElement(className, methodName, fileName, lineNumber);
            }
        }

        @Nullable
        private static <T> T invokeNoArgGetter(Object object, String methodName) {
            try {
                // StackTraceElement is final, so getClass() is StackTraceElement itself. Looking
                // the getter up by name means a runtime without it yields null here instead of
                // failing. The result is cast unchecked to the caller's type.
                return (T) object.getClass().getDeclaredMethod(methodName).invoke(object);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
                return null;
            }
        }

        private StackTraceElementSerializer() {
            setImmutable(true);
        }

        @Override
        public StackTraceElement read(Kryo kryo, Input input, Class type) {
            return readStackTraceElement(kryo, input, (Class<? extends StackTraceElement>) type);
        }

        @Override
        public void write(Kryo kryo, Output output, StackTraceElement object) {
            writeStackTraceElement(kryo, output, object);
        }
    }
}
