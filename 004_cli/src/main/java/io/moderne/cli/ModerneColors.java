/*
 * Names six 256-color terminal palette indexes and turns each into Jansi output: a builder with
 * that foreground color set, or text wrapped in the color (optionally bold) and followed by a
 * reset.
 */
package io.moderne.cli;

import lombok.Getter;

import org.fusesource.jansi.Ansi;

@Getter
public enum ModerneColors {
    Green(48),
    Blue(26),
    Purple(105),
    Red(197),
    Yellow(214),
    Grey(244);

    private final int index;

    ModerneColors(int index) {
        this.index = index;
    }

    public Ansi getAnsi(int maxLength) {
        return Ansi.ansi(maxLength).fg(index);
    }

    public String highlight(String text) {
        return Ansi.ansi().fg(index).a(text).reset().toString();
    }

    public String boldHighlight(String text) {
        return Ansi.ansi().bold().fg(index).a(text).reset().toString();
    }
}
