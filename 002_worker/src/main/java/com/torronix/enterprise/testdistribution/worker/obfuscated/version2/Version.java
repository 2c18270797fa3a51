/*
 * Parses version strings made of up to four numbers separated by '.' or '_', with an optional
 * qualifier that starts after '.' or '-' and ends before '+'. Versions compare first by their four
 * numbers through ORDER and then by qualifier. compareTo and equals also accept a String, which is
 * parsed first. Null, empty text or text that does not start with a digit yields an all-zero
 * version with unknown set and the text kept as its source.
 */
package com.torronix.enterprise.testdistribution.worker.obfuscated.version2;

import com.torronix.nullability.Nullable;

import java.util.Comparator;
import java.util.Locale;

public final class Version implements Comparable<Object> {
    /**
     * Depth 4 lets the parser read the fourth number into patch, since that step needs depth > 3.
     */
    private static final Parser PARSER = new Parser(4);
    public static final Comparator<Version> ORDER = Comparator.comparingLong(Version::getMajor).thenComparingLong(Version::getMinor).thenComparingLong(Version::getMicro).thenComparingLong(Version::getPatch);
    private final long major;
    private final long minor;
    private final long micro;
    private final long patch;
    @Nullable
    private final String qualifier;
    @Nullable
    private final String source;
    private final boolean unknown;

    private Version(long major, long minor, long micro, long patch, @Nullable String qualifierString, @Nullable String versionString, boolean unknown) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.patch = patch;
        this.qualifier = qualifierString;
        this.source = versionString;
        this.unknown = unknown;
    }

    public long getMajor() {
        return this.major;
    }

    public long getMinor() {
        return this.minor;
    }

    public long getMicro() {
        return this.micro;
    }

    public long getPatch() {
        return this.patch;
    }

    public int compareTo(Object other) {
        Version otherVersion = toVersion(other);
        int compare = ORDER.compare(this, otherVersion);
        if(compare != 0) {
            return compare;
        } else {
            // A version without a qualifier sorts after one with a qualifier, so "1.0" is greater
            // than "1.0-rc1". Qualifiers are compared case-insensitively, so "1.0-RC1" sorts
            // before "1.0-rc2".
            return this.qualifier == null ? (otherVersion.qualifier == null ? 0 : 1) : (otherVersion.qualifier == null ? -1 : this.qualifier.toLowerCase(Locale.ROOT).compareTo(otherVersion.qualifier.toLowerCase(Locale.ROOT)));
        }
    }

    private static Version toVersion(Object otherComparable) {
        if(otherComparable instanceof Version) {
            return (Version)otherComparable;
        } else if(otherComparable instanceof String) {
            return parse((String)otherComparable);
        } else {
            // A null argument fails the instanceof checks and reaches getClass(), which throws
            // NullPointerException.
            throw new IllegalArgumentException("Can't compare " + otherComparable.getClass().getSimpleName() + " with " + Version.class.getSimpleName());
        }
    }

    public boolean equals(Object other) {
        // A String is parsed before comparing, so Version.parse("1.2") equals "1.2.0".
        return (other instanceof Version || other instanceof String) && this.compareTo(other) == 0;
    }

    public int hashCode() {
        int h = 0;
        // Each long is folded into an int as Long.hashCode does. The qualifier is hashed in lower
        // case to match the case-insensitive comparison.
        h = 31 * h + (int)(major ^ major >>> 32);
        h = 31 * h + (int)(minor ^ minor >>> 32);
        h = 31 * h + (int)(micro ^ micro >>> 32);
        h = 31 * h + (int)(patch ^ patch >>> 32);
        h = 31 * h + (this.qualifier != null?this.qualifier.toLowerCase(Locale.ROOT).hashCode():0);
        return h;
    }

    @Nullable
    public String getSource() {
        return this.source;
    }

    /**
     * Returns the stored source, which is null for a version parsed from null.
     */
    @Nullable
    public String toString() {
        return this.getSource();
    }

    public static Version parse(String versionString) {
        return PARSER.parse(versionString);
    }

    private static final class Parser {
        private final int depth;

        private Parser(int depth) {
            this.depth = depth;
        }

        private Version parse(@Nullable String version) {
            return this.parse(version, false);
        }

        private Version parse(@Nullable String version, boolean parseAsPrefix) {
            if(version != null && version.length() != 0) {
                Version.Parser.Cursor cursor = new Version.Parser.Cursor(version);
                long major = 0L;
                long minor = 0L;
                long micro = 0L;
                long patch = 0L;
                if(!cursor.hasDigit()) {
                    return unparsed(version);
                } else {
                    major = cursor.readNumber();
                    // A separator counts only when a digit follows, so in "1.x" or "1." parsing
                    // stops after the major number, with the cursor on the '.'.
                    if(cursor.digitAfterSeparator(new char[]{'.', '_'})) {
                        cursor.advance();
                        minor = cursor.readNumber();
                        if(cursor.digitAfterSeparator(new char[]{'.', '_'})) {
                            cursor.advance();
                            micro = cursor.readNumber();
                            if(this.depth > 3 && cursor.digitAfterSeparator(new char[]{'.', '_'})) {
                                cursor.advance();
                                patch = cursor.readNumber();
                            }
                        }
                    }

                    // Text is left over. Example: "1.2.3-rc1+b7" gives 1, 2, 3, 0 with qualifier
                    // "rc1". Another: "1.2.3.4.5" leaves ".5", so its qualifier is "5".
                    if(!cursor.atEnd() && !parseAsPrefix) {
                        if(cursor.atDotOrDash()) {
                            cursor.advance();
                            return new Version(major, minor, micro, patch, cursor.readUntil('+'), version, false);
                        } else {
                            // Leftover text that does not start with '.' or '-', as in "1.2a",
                            // gives no qualifier but is kept in the source.
                            return new Version(major, minor, micro, patch, null, version, false);
                        }
                    } else {
                        // Reached when everything was consumed or in prefix mode, and the source
                        // is cut at the cursor. In prefix mode "2.0-beta" keeps only "2.0".
                        return new Version(major, minor, micro, patch, null, version.substring(0, cursor.position), false);
                    }
                }
            } else {
                return unparsed(version);
            }
        }

        private static Version unparsed(@Nullable String version) {
            return new Version(0L, 0L, 0L, 0L, null, version, true);
        }

        private static final class Cursor {
            private final String text;
            private int position;

            private Cursor(String text) {
                this.text = text;
            }

            private boolean hasDigit() {
                return this.position < this.text.length() && Character.isDigit(this.text.charAt(this.position));
            }

            private boolean digitAfterSeparator(char... separators) {
                // The bound leaves room for the character after the separator.
                return this.position < this.text.length() - 1 && this.matchesAny(separators) && Character.isDigit(this.text.charAt(this.position + 1));
            }

            private boolean matchesAny(char... chars) {
                char current = this.text.charAt(this.position);
                char[] candidates = chars;
                int count = chars.length;

                for(int i = 0; i < count; ++i) {
                    char c = candidates[i];
                    if(current == c) {
                        return true;
                    }
                }

                return false;
            }

            private boolean atDotOrDash() {
                // At least one character must follow, so "1.0-" takes the no-qualifier branch.
                // Because of this check, readUntil in parse never starts at the end of the text.
                return this.position < this.text.length() - 1 && this.matchesAny(new char[]{'.', '-'});
            }

            private long readNumber() {
                int begin = this.position;

                while(this.hasDigit()) {
                    ++this.position;
                }

                // A run of digits beyond the long range, such as twenty nines, makes parseLong
                // throw NumberFormatException, which parse does not catch.
                return Long.parseLong(this.text.substring(begin, this.position));
            }

            private boolean atEnd() {
                return this.position == this.text.length();
            }

            private void advance() {
                ++this.position;
            }

            @Nullable
            private String readUntil(char c) {
                if(this.position == this.text.length()) {
                    return null;
                } else {
                    int end;
                    for(end = this.position; end < this.text.length() && this.text.charAt(end) != c; ++end) {
                        ;
                    }

                    // This can be empty when '+' comes right away, as in "1.0-+x", which gives
                    // qualifier "".
                    return this.text.substring(this.position, end);
                }
            }
        }
    }
}
