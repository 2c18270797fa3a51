/*
 * Assembles a process argument vector: the builder collects arguments in call order, build() wraps
 * the executable and those arguments in a CommandLine, and toCommandLine() returns a list with the
 * executable's path string first, in the form ProcessBuilder takes.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.process;

import com.torronix.enterprise.testdistribution.worker.OperatingSystem;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class CommandLine {

    /**
     * Limit chosen once at class load from the current platform: 256 KiB on macOS, 32767 on
     * Windows and 128 KiB whenever current() matches neither.
     */
    public static int maxCommandLength;

    static {
        if (OperatingSystem.current() == OperatingSystem.MAC_OS) {
            maxCommandLength = 256 * 1024;
        } else if (OperatingSystem.current() == OperatingSystem.WINDOWS) {
            maxCommandLength = 32767;
        } else {
            maxCommandLength = 128 * 1024;
        }
    }

    private final Path executable;
    private final List<String> args;


    public static Builder builder(Path executable) {
        return new CommandLine.Builder(executable);
    }

    private CommandLine(Path executable, List<String> args) {
        this.executable = executable;
        this.args = args;
    }

    /**
     * Example: executable /usr/bin/java with args [-version] gives ["/usr/bin/java", "-version"];
     * a new list is built on each call, so callers may modify it.
     */
    public List<String> toCommandLine() {
        List<String> commandLine = new ArrayList<>(args.size() + 1);
        commandLine.add(executable.toString());
        commandLine.addAll(args);
        return commandLine;
    }

    public static class Builder {

        private final Path executable;
        private final List<String> args = new ArrayList<>();

        private Builder(Path executable) {
            this.executable = executable;
        }

        public Builder addArgs(List<String> args) {
            this.args.addAll(args);
            return this;
        }

        public Builder addArg(String arg) {
            this.args.add(arg);
            return this;
        }

        /**
         * The built CommandLine holds this builder's own list rather than a copy, so arguments
         * added after build() also appear in the command it returned.
         */
        public CommandLine build() {
            return new CommandLine(executable, args);
        }
    }
}
