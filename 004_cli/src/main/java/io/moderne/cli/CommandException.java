/*
 * Carries a user-facing error message with suggestion strings and two flags, partialSuccess and
 * showCause, all exposed through Lombok getters. The four public constructors all end in one
 * private constructor, leaving both flags false and the cause and suggestions empty unless given.
 * Only the Builder can set the flags; it collects suggestions as strings and passes everything to
 * that same private constructor.
 */
package io.moderne.cli;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * A failure to report to the user, with suggestions of what to do about it.
 */
@Getter
public class CommandException extends RuntimeException {
    /**
     * From the public constructors this is the fixed-size list from Arrays.asList; from the
     * Builder it is the builder's own list, not a copy.
     */
    private final List<String> suggestions;
    private final boolean partialSuccess;
    private final boolean showCause;

    public CommandException(String message) {
        // The cast selects the (String, Throwable) overload, since a bare null would also fit the
        // String varargs one.
        this(message, (Throwable) null);
    }

    public CommandException(String message, @Nullable Throwable cause) {
        this(message, cause, new String[0]);
    }

    public CommandException(String message, String... suggestions) {
        this(message, null, suggestions);
    }

    public CommandException(String message, @Nullable Throwable cause, String... suggestions) {
        this(message, cause, Arrays.asList(suggestions), false, false);
    }

    private CommandException(String message, @Nullable Throwable cause, List<String> suggestions,
                             boolean partialSuccess, boolean showCause) {
        super(message, cause);
        this.suggestions = suggestions;
        this.partialSuccess = partialSuccess;
        this.showCause = showCause;
    }

    public static Builder builder(String message) {
        return new Builder(message);
    }

    public static class Builder {
        private final String message;
        private final List<String> suggestions = new ArrayList<>();
        private @Nullable Throwable cause;
        private boolean partialSuccess;
        private boolean showCause;

        private Builder(String message) {
            this.message = message;
        }

        public Builder cause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * A suggestion may be text or rendered ANSI; it is kept as its string form.
         */
        public Builder suggest(Object... suggestions) {
            for (Object suggestion : suggestions) {
                // Each suggestion is turned into text with toString, so a null element throws
                // NullPointerException.
                this.suggestions.add(suggestion.toString());
            }
            return this;
        }

        public Builder partialSuccess(boolean partialSuccess) {
            this.partialSuccess = partialSuccess;
            return this;
        }

        public Builder showCause(boolean showCause) {
            this.showCause = showCause;
            return this;
        }

        /**
         * build may be called repeatedly; each call makes a new exception from the builder's
         * current settings.
         */
        public CommandException build() {
            return new CommandException(message, cause, suggestions, partialSuccess, showCause);
        }
    }
}
