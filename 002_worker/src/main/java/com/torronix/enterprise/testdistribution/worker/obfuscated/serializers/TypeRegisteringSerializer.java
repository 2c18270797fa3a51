/*
 * Registers with Kryo each class this serializer handles, then any extra classes with Kryo's
 * default serializers. All classes get consecutive IDs starting at registrationIdStart.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.serializers;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.Serializer;

import java.util.Collections;
import java.util.List;

public abstract class TypeRegisteringSerializer<T> extends Serializer<T> {
    public int register(Kryo kryo, int registrationIdStart) {
        int registrationId = registrationIdStart;
        for (Class<?> type : getTypes()) {
            kryo.register(type, this, registrationId++);
        }
        for (Class<?> type : getAdditionalTypes()) {
            kryo.register(type, registrationId++);
        }
        // Returns the number of IDs used. For example, a start of 10 with two types and one extra
        // registers 10, 11 and 12 and returns 3, so the next serializer can start at 13.
        return registrationId - registrationIdStart;
    }

    protected abstract List<Class<?>> getTypes();

    protected List<Class<?>> getAdditionalTypes() {
        return Collections.emptyList();
    }
}
