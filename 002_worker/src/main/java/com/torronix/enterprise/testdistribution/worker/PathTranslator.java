package com.torronix.enterprise.testdistribution.worker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Replaces client paths in a text by their workspace paths. A client path only matches a whole
 * path or a leading part of one that ends at a separator, so "/a/b" is not taken for a prefix of
 * "/a/bc". The rest of a matched path gets the worker's separators.
 */
class PathTranslator {

    /**
     * Its convertSeparators is applied only to the part of a path after the matched prefix.
     */
    private final PathSeparator fileSeparator;

    PathTranslator(OperatingSystem os) {
        this.fileSeparator = os.getFileSeparator();
    }

    String translate(String text, Map<String, Path> mappings) {
        // Longest first, so the most specific mapping wins.
        List<String> prefixes = new ArrayList<>(mappings.keySet());
        prefixes.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            String prefix = matchAt(text, i, prefixes);
            if (prefix == null) {
                result.append(text.charAt(i++));
                continue;
            }
            result.append(mappings.get(prefix));
            int end = i + prefix.length();
            // The path goes on past the prefix up to the first non-path character: for prefix "/a"
            // in "/a/b/c.txt x", "/b/c.txt" is taken.
            while (end < text.length() && isPathChar(text.charAt(end))) {
                end++;
            }
            // The workspace path is appended as the Path prints it; only the remainder gets the
            // worker's separators.
            result.append(fileSeparator.convertSeparators(text.substring(i + prefix.length(), end)));
            // Resume after the whole path, so no mapping is matched again inside text that was
            // just replaced.
            i = end;
        }
        return result.toString();
    }

    private static String matchAt(String text, int start, List<String> prefixes) {
        // A match must start a path, not sit inside a name: "/a" is not matched in "x/a".
        if (start > 0 && isNameChar(text.charAt(start - 1))) {
            return null;
        }
        for (String prefix : prefixes) {
            int end = start + prefix.length();
            // An empty key would match at every path start, so it is skipped.
            if (!prefix.isEmpty() && text.startsWith(prefix, start)
                && (end == text.length() || !isNameChar(text.charAt(end)))) {
                return prefix;
            }
        }
        return null;
    }

    /**
     * Characters that continue a path: name characters and separators. Anything else (spaces,
     * quotes, '=', ':' or ';' between list entries, line ends) ends it.
     */
    private static boolean isPathChar(char c) {
        return isNameChar(c) || PathSeparator.isSeparator(c);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '.' || c == '_' || c == '-';
    }
}
