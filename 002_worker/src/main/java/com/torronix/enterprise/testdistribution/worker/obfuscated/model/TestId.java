/*
 * Wraps a test ID string as an Immutables value.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.immutables.value.Value;

@Value.Immutable
public interface TestId {
    Class<? extends TestId> TYPE = ImmutableTestId.class;

    static TestId create(String value) {
        return ImmutableTestId.of(value);
    }

    String getValue();

    /**
     * The whole value must match: some text, a slash, then [x:y] at the end, and group 2 is y. So
     * "e/[class:Foo]" gives "Foo", and because the groups are greedy, "e/[a:b:c]" gives "c". Any
     * other value throws IllegalArgumentException.
     */
    default String getLastSegment() {
        Matcher matcher = TEST_ID_PATTERN.matcher(getValue());
        if (!matcher.matches()) {
            throw new IllegalArgumentException(String.format("'%s' is not a well-formed test ID", this));
        }
        return matcher.group(2);
    }

    Pattern TEST_ID_PATTERN = Pattern.compile(".+/\\[(.+):(.+)]", Pattern.DOTALL);
}
