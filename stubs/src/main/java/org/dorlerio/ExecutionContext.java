// Stand-in for the org.dorlerio library (maker's own, not fetched): the context a parse or
// resolution runs in, holding named messages and the error handler.
package org.dorlerio;

import java.util.function.Consumer;

import org.dorlerio.internal.lang.Nullable;

public interface ExecutionContext {
    void putMessage(String key, @Nullable Object value);

    @Nullable
    <T> T getMessage(String key);

    Consumer<Throwable> getOnError();
}
