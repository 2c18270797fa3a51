/*
 * Returns a new list in the original order, where each argument has every occurrence of the
 * placeholder replaced by the session id.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.execution;

import java.util.List;
import java.util.stream.Collectors;

class ArgumentReplacer {
    static List<String> replacePlaceholders(List<String> args, String placeholder, String sessionId) {
        return args.stream()
                .map(arg -> arg.replace(placeholder, sessionId))
                .collect(Collectors.toList());
    }
}
