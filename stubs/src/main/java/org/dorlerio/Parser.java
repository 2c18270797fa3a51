// Stand-in for the org.dorlerio library (maker's own, not fetched): only the parser input that
// carries source text.
package org.dorlerio;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public interface Parser {
    final class Input {
        private final String source;

        private Input(String source) {
            this.source = source;
        }

        public static Input fromString(String source) {
            return new Input(source);
        }

        public InputStream getSource() {
            return new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8));
        }
    }
}
