package io.moderne.cli;

/**
 * Marks that start a line of progress output.
 */
public final class Icons {
    /**
     * Non-ASCII marks, so the output encoding must be able to represent them.
     */
    public static final String SUCCESS = "✓";
    public static final String WARNING = "⚠";

    private Icons() {
    }
}
