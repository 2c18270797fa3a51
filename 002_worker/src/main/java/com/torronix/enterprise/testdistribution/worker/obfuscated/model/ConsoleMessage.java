/*
 * Models a console message as a destination plus its text; the OutputDestination enum swaps
 * System.out or System.err for another PrintStream.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.io.PrintStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

public interface ConsoleMessage {
    OutputDestination getDestination();
    String getMessage();

    enum OutputDestination {
        STD_OUT(() -> System.out, System::setOut),
        STD_ERR(() -> System.err, System::setErr);

        private final Supplier<PrintStream> getter;
        private final Consumer<PrintStream> setter;

        OutputDestination(Supplier<PrintStream> getter, Consumer<PrintStream> setter) {
            this.getter = getter;
            this.setter = setter;
        }

        /**
         * Reads the current stream before setting the new one, so the previous stream is returned
         * and a second replace call with it puts it back.
         */
        public PrintStream replace(PrintStream replacement) {
            PrintStream current = getter.get();
            setter.accept(replacement);
            return current;
        }
    }
}
