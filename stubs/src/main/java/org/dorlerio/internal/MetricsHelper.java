// Stand-in for the org.dorlerio library (maker's own, not fetched): times a piece of work with a
// Micrometer timer in the global registry.
package org.dorlerio.internal;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Function;

public class MetricsHelper {
    private MetricsHelper() {
    }

    public static <T> T record(String timerName, Function<Timer.Sample, T> work) {
        Timer.Sample sample = Timer.start(Metrics.globalRegistry);
        String outcome = "success";
        try {
            return work.apply(sample);
        } catch (RuntimeException | Error e) {
            outcome = "failure";
            throw e;
        } finally {
            sample.stop(Timer.builder(timerName).tag("outcome", outcome).register(Metrics.globalRegistry));
        }
    }
}
