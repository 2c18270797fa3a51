/*
 * Writes and reads collections with Kryo as a count followed by the elements. Subclasses supply an
 * accumulator, an adder for it and a final conversion. When every element has the same exact
 * class, the count is written negated and the class once, and no element carries its own class
 * tag. Otherwise the count is positive and each element carries its class. The reader uses the
 * sign of the count to choose the matching branch.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serializers;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.torronix.nullability.Nullable;

import java.util.Collection;
import java.util.function.Consumer;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public abstract class AbstractCollectionSerializer<A, T extends Collection<Object>> extends TypeRegisteringSerializer {
    /**
     * Returns null for fewer than two elements, for a null first element, or for any later element
     * that is null or of another class. Subclasses count as another class. Example: ["a","b"]
     * gives String, and [1,"x"] gives null.
     */
    @Nullable
    static Class<?> commonElementClass(Collection<Object> elements) {
        if (elements.size() < 2) {
            return null;
        }
        Object firstElement = elements.iterator().next();
        if (firstElement == null) {
            return null;
        }
        Class<?> first = firstElement.getClass();
        return elements.stream().skip(1).allMatch(o -> o != null && o.getClass() == first) ? first : null;
    }

    public void writeElements(Kryo kryo, Output output, T value) {
        Class<?> commonClass = commonElementClass(value);
        if (commonClass == null) {
            output.writeVarInt(value.size(), false);
            value.forEach(item -> kryo.writeClassAndObject(output, item));
        } else {
            // Example: two Strings write -2, then the String class, then both values without tags.
            // Passing false lets the negative count stay short.
            output.writeVarInt(-value.size(), false);
            kryo.writeClass(output, commonClass);
            value.forEach(item -> kryo.writeObject(output, item));
        }
    }

    public T readElements(Kryo kryo, Input input, Class<? extends T> type) {
        int size = input.readVarInt(false);
        // Math.abs sizes the accumulator correctly for either sign.
        A a = createAccumulator(Math.abs(size));
        Consumer<Object> adder = getAdder(a);
        if (size >= 0) {
            for (int i = 0; i < size; i++) {
                adder.accept(kryo.readClassAndObject(input));
            }
        } else {
            Class<?> elementType = kryo.readClass(input).getType();
            // Counts down from zero, so a size of -2 runs for i = 0 and i = -1.
            for (int i = 0; i > size; i--) {
                adder.accept(kryo.readObject(input, elementType));
            }
        }
        return finishAccumulator(a);
    }

    protected abstract A createAccumulator(int size);

    protected abstract Consumer<Object> getAdder(A a);

    protected abstract T finishAccumulator(A a);

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readElements(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object value) {
        writeElements(kryo, output, (T)value);
    }
}
