/*
 * Writes and reads maps with Kryo in the same count form as the collection serializer, where the
 * sign of the count is a flag. Subclasses supply the accumulator, a putter and the final
 * conversion. The short form is used only when all keys share one exact class and all values share
 * one exact class. In that case both classes are written once, followed by key and value pairs
 * without tags. Otherwise each key and each value is written with its own class.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serializers;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;

import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class AbstractMapSerializer<A> extends TypeRegisteringSerializer {
    public void writeElements(Kryo kryo, Output output, Map<Object, Object> value) {
        Class<?> commonKeyClass = AbstractCollectionSerializer.commonElementClass(value.keySet());
        // Value classes are checked only when the keys already share one class, because both must
        // match for the short form. A map with fewer than two entries therefore always uses the
        // tagged form.
        Class<?> commonValueClass = commonKeyClass == null ? null : AbstractCollectionSerializer.commonElementClass(value.values());
        if (commonValueClass == null) {
            output.writeVarInt(value.size(), false);
            value.forEach((k, v) -> {
                kryo.writeClassAndObject(output, k);
                kryo.writeClassAndObject(output, v);
            });
        } else {
            output.writeVarInt(-value.size(), false);
            kryo.writeClass(output, commonKeyClass);
            kryo.writeClass(output, commonValueClass);
            value.forEach((k, v) -> {
                kryo.writeObject(output, k);
                kryo.writeObject(output, v);
            });
        }
    }

    public Map<Object, Object> readElements(Kryo kryo, Input input, Class<? extends Map<Object, Object>> type) {
        int size = input.readVarInt(false);
        A a = createAccumulator(Math.abs(size));
        BiConsumer<Object, Object> putter = getPutter(a);
        if (size >= 0) {
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments from left to right, so each key is read before its
                // value, matching the write order.
                putter.accept(kryo.readClassAndObject(input), kryo.readClassAndObject(input));
            }
        } else {
            Class<?> keyType = kryo.readClass(input).getType();
            Class<?> valueType = kryo.readClass(input).getType();
            // Runs once for each entry in the count, for example twice for -2.
            for (int i = 0; i > size; i--) {
                putter.accept(kryo.readObject(input, keyType), kryo.readObject(input, valueType));
            }
        }
        return finishAccumulator(a);
    }

    protected abstract A createAccumulator(int size);

    protected abstract BiConsumer<Object, Object> getPutter(A a);

    protected abstract Map<Object, Object> finishAccumulator(A a);

    @SuppressWarnings("unchecked")
    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readElements(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object value) {
        writeElements(kryo, output, (Map<Object, Object>)value);
    }
}
