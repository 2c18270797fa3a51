// Stand-in for the org.dorlerio library (maker's own, not fetched): an execution context whose
// messages live in a map.
package org.dorlerio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;

public class InMemoryExecutionContext implements ExecutionContext {
    private final Map<String, Object> messages = new ConcurrentHashMap<>();
    private final Consumer<Throwable> onError;

    public InMemoryExecutionContext() {
        this(t -> {
        });
    }

    public InMemoryExecutionContext(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        if (value == null) {
            messages.remove(key);
        } else {
            messages.put(key, value);
        }
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getMessage(String key) {
        return (T) messages.get(key);
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return onError;
    }
}
