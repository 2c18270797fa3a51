/*
 * Wraps another progress bar and prefixes each intermediate message with four spaces per indent
 * level, passing every other call through unchanged. indent and unindent change the level, which
 * never goes below zero, and return this so calls can be chained.
 */
package io.moderne.cli.ui;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.polyglot.ProgressBar;

@RequiredArgsConstructor
public class IndentProgressBar implements ProgressBar {
    private final ProgressBar delegate;

    private int indent;

    public void setConcurrentTasks(AtomicInteger concurrentTasks) {
        // Only AnimatedProgressBar shows a running-task count; for any other delegate the call
        // does nothing.
        if (delegate instanceof AnimatedProgressBar) {
            ((AnimatedProgressBar) delegate).setConcurrentTasks(concurrentTasks);
        }
    }

    public IndentProgressBar indent() {
        indent++;
        return this;
    }

    public IndentProgressBar unindent() {
        indent = Math.max(0, indent - 1);
        return this;
    }

    public IndentProgressBar blankLine() {
        // A single space is sent rather than an empty string because AnimatedProgressBar skips
        // empty messages; the indent is not applied to it.
        delegate.intermediateResult(" ");
        return this;
    }

    @Override
    public void intermediateResult(@Nullable String message) {
        delegate.intermediateResult(StringUtils.repeat("    ", indent) + message);
    }

    @Override
    public void finish(String message) {
        delegate.finish(message);
    }

    @Override
    public void close() {
        delegate.close();
    }

    @Override
    public void step() {
        delegate.step();
    }

    @Override
    public IndentProgressBar setExtraMessage(String extraMessage) {
        delegate.setExtraMessage(extraMessage);
        return this;
    }

    @Override
    public IndentProgressBar setMax(int max) {
        delegate.setMax(max);
        return this;
    }
}
