// Stand-in for the org.dorlerio library (maker's own, not fetched): the progress reporting
// interface that long tasks write to.
package org.dorlerio.polyglot;

import org.dorlerio.internal.lang.Nullable;

public interface ProgressBar extends AutoCloseable {
    void intermediateResult(@Nullable String message);

    void finish(String message);

    @Override
    void close();

    void step();

    ProgressBar setExtraMessage(String extraMessage);

    ProgressBar setMax(int max);
}
