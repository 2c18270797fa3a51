/*
 * Captures a Throwable as an immutable value: its class name, whether it is an AssertionError, its
 * message and toString text, its cause, its suppressed exceptions and its stack trace. Message,
 * toString and cause are read through AttributePlaceholder, which keeps either the value or an
 * exception thrown while reading it. printStackTrace prints in the style of
 * Throwable.printStackTrace and elides frames shared with the enclosing trace. convert rebuilds a
 * real Throwable tree through a ThrowableFactory supplied by the caller.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.model;

import com.torronix.nullability.Nullable;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.immutables.value.Value;

@Value.Immutable
public abstract class ThrowablePlaceholder {
    public static final Class<? extends ThrowablePlaceholder> TYPE = ThrowablePlaceholderImpl.class;

    public static ThrowablePlaceholder from(Throwable throwable) {
        // Public entry point; it also records exceptions that attribute getters throw while being
        // read.
        return ThrowablePlaceholder.from(throwable, true);
    }

    private static ThrowablePlaceholder from(Throwable throwable, boolean includeAttributeExceptions) {
        // Starts with an identity-based seen set, which stops cycles in cause or suppressed links.
        // The throwable must be non-null, because a null input makes the inner call return null
        // and requireNonNull then throws.
        return Objects.requireNonNull(ThrowablePlaceholder.from(throwable, includeAttributeExceptions, Collections.newSetFromMap(new IdentityHashMap<>())));
    }

    private @Nullable
    static ThrowablePlaceholder from(@Nullable Throwable throwable, boolean includeAttributeExceptions, Set<Throwable> dejaVu) {
        // A null throwable, or one already visited by identity (not equals), yields null. For
        // example, in a cycle A caused by B caused by A, the second link to A is captured as a
        // null cause.
        if (throwable != null && dejaVu.add(throwable)) {
            // Arguments are evaluated left to right, so the cause chain is walked before the
            // suppressed list, and both share dejaVu. A throwable already reached through the
            // cause chain is therefore left out of a later suppressed list.
            return create(
                throwable.getClass().getName(),
                throwable instanceof AssertionError,
                AttributePlaceholder.from(includeAttributeExceptions, throwable::getMessage),
                AttributePlaceholder.from(includeAttributeExceptions, throwable::toString),
                AttributePlaceholder.from(includeAttributeExceptions, () -> ThrowablePlaceholder.from(throwable.getCause(), includeAttributeExceptions, dejaVu)),
                Stream.of(throwable.getSuppressed())
                    .map(e -> ThrowablePlaceholder.from(e, includeAttributeExceptions, dejaVu))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList()),
                readStackTraceSafely(throwable)
            );
        }
        return null;
    }

    /**
     * getStackTrace can be overridden, so a null result or a RuntimeException from it becomes an
     * empty trace instead of failing the capture.
     */
    private static StackTraceElement[] readStackTraceSafely(Throwable throwable) {
        try {
            StackTraceElement[] stackTrace = throwable.getStackTrace();
            return stackTrace == null ? new StackTraceElement[0] : stackTrace;
        } catch (RuntimeException e) {
            return new StackTraceElement[0];
        }
    }

    private static ThrowablePlaceholder create(
        String originalClassName,
        boolean assertionError,
        AttributePlaceholder<String> message,
        AttributePlaceholder<String> stringRepresentation,
        AttributePlaceholder<ThrowablePlaceholder> cause,
        List<ThrowablePlaceholder> suppressed,
        StackTraceElement[] stackTrace
    ) {
        return ThrowablePlaceholderImpl.of(
            originalClassName,
            assertionError,
            message,
            stringRepresentation,
            cause,
            suppressed,
            Arrays.asList(stackTrace)
        );
    }

    public abstract String getOriginalClassName();

    public abstract boolean isAssertionError();

    public abstract AttributePlaceholder<String> getMessage();

    public abstract AttributePlaceholder<String> getStringRepresentation();

    public abstract AttributePlaceholder<ThrowablePlaceholder> getCause();

    public abstract List<ThrowablePlaceholder> getSuppressed();

    public abstract List<StackTraceElement> getStackTrace();

    /**
     * Copies the stored list into a new array on each call.
     */
    public StackTraceElement[] getStackTraceAsArray() {
        return getStackTrace().toArray(new StackTraceElement[0]);
    }

    @Override
    public String toString() {
        // Leaves out the stack trace and suppressed entries; message and cause print through
        // AttributePlaceholder's toString.
        return "ThrowablePlaceholder{originalClassName='" + getOriginalClassName() + '\'' + ", message=" + getMessage() + ", cause=" + getCause() + '}';
    }

    public String formatStackTrace() {
        StringWriter sw = new StringWriter();
        // Closing the PrintWriter flushes its output into the StringWriter before the text is
        // read.
        try (PrintWriter pw = new PrintWriter(sw)) {
            printStackTrace(pw);
        }
        return sw.toString();
    }

    public void printStackTrace(PrintWriter s) {
        // The top level has no enclosing trace, caption or prefix, so every frame is printed and
        // nothing is elided.
        printEnclosedStackTrace(s, new StackTraceElement[0], "", "");
    }

    private void printEnclosedStackTrace(PrintWriter s, StackTraceElement[] enclosingTrace, String caption, String prefix) {
        StackTraceElement[] trace = getStackTraceAsArray();
// Compute number of frames in common between this and enclosing trace
        int m = trace.length - 1;
        int n = enclosingTrace.length - 1;
        // Walks both traces from the bottom while frames match, so m ends at the last frame unique
        // to this trace. Example: a 5-frame trace whose last 3 frames match a 4-frame enclosing
        // trace gives m = 1 and framesInCommon = 3, so two frames print, followed by "... 3 more".
        while (m >= 0 && n >= 0 && trace[m].equals(enclosingTrace[n])) {
            m--;
            n--;
        }
        int framesInCommon = trace.length - 1 - m;

// Print our stack trace
        String className = getStringRepresentation().getValue() != null ? getStringRepresentation().getValue() : getOriginalClassName();
        // The header uses the captured toString text, or the class name when that text could not
        // be read or was null.
        s.println(prefix + caption + className);
        for (int i = 0; i <= m; i++) {
            s.println(prefix + "\tat " + trace[i]);
        }
        if (framesInCommon != 0) {
            s.println(prefix + "\t... " + framesInCommon + " more");
        }

// Print suppressed exceptions, if any
        for (ThrowablePlaceholder ourSuppressed : getSuppressed()) {
            // Suppressed entries are indented one tab deeper; the cause is printed afterwards at
            // this level.
            ourSuppressed.printEnclosedStackTrace(s, trace, "Suppressed: ", prefix + "\t");
        }

// Print cause, if any
        if (getCause().getValue() != null) {
            // The cause keeps this level's prefix, so a cause chain prints flat rather than
            // indented, each level trimmed against its parent's trace.
            getCause().getValue().printEnclosedStackTrace(s, trace, "Caused by: ", prefix);
        }
    }

    /**
     * Gets the captured fields, with the cause and any exceptions from reading message or toString
     * already converted, and returns the Throwable to rebuild.
     */
    public interface ThrowableFactory {
        Throwable create(boolean isAssertionError, String originalClassName, @Nullable String message, @Nullable Throwable messageException, @Nullable String stringRepresentation, @Nullable Throwable stringRepresentationException, @Nullable Throwable cause);
    }

    @Value.Immutable
    public static abstract class AttributePlaceholder<T> {
        public static final Class<? extends AttributePlaceholder> TYPE = ImmutableAttributePlaceholder.class;

        /**
         * Runs the getter once. A RuntimeException leaves the value null and is recorded only when
         * includeException is true; Errors are not caught.
         */
        private static <T> AttributePlaceholder<T> from(boolean includeException, Supplier<T> supplier) {
            T result = null;
            ThrowablePlaceholder t = null;
            try {
                result = supplier.get();
            } catch (RuntimeException e) {
                if (includeException) {
                    // Passing false means failures while reading this exception's own attributes
                    // are not recorded in turn, which limits the nesting to one level.
                    t = ThrowablePlaceholder.from(e, false);
                }
            }
            return create(result, t);
        }

        private static <T> AttributePlaceholder<T> create(@Nullable T result, @Nullable ThrowablePlaceholder t) {
            return ImmutableAttributePlaceholder.of(result, t);
        }

        public abstract @Nullable
        T getValue();

        public abstract @Nullable
        ThrowablePlaceholder getException();


    }

    public static @Nullable
    Throwable convert(@Nullable ThrowablePlaceholder placeholder, ThrowableFactory factory) {
        // Null-tolerant helper for the optional parts, such as the cause and exceptions thrown
        // while reading attributes.
        return placeholder == null ? null : placeholder.convert(factory);
    }

    public Throwable convert(ThrowableFactory factory) {
        // The cause is converted before the factory runs, so conversion goes depth-first down the
        // cause chain.
        Throwable throwable = factory.create(
            isAssertionError(),
            getOriginalClassName(),
            getMessage().getValue(),
            convert(getMessage().getException(), factory),
            getStringRepresentation().getValue(),
            convert(getStringRepresentation().getException(), factory),
            convert(getCause().getValue(), factory)
        );

        // Suppressed entries are converted recursively and attached after the factory has created
        // the throwable.
        getSuppressed().forEach(placeholder -> throwable.addSuppressed(placeholder.convert(factory)));
        // The stack trace is set last so the rebuilt throwable shows the captured frames instead
        // of the place where it was created.
        throwable.setStackTrace(this.getStackTraceAsArray());
        return throwable;
    }


}
