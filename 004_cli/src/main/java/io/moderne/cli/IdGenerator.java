package io.moderne.cli;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * IDs sort by creation second first; the five random characters only separate IDs made within the
 * same second.
 */
public class IdGenerator {
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance relies on randomId not being
     * called from several threads at once.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final char[] BASE_62_CHARS =
            ("0123456789"
                    + "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    + "abcdefghijklmnopqrstuvwxyz")
                    .toCharArray();
    private static final Random RANDOM = new SecureRandom();

    private IdGenerator() {
    }

    /**
     * Generates a random short ID of 5 characters drawn from the base-62 alphabet
     * (digits, upper case and lower case letters).
     *
     * @return A new random short ID.
     */
    public static String randomShortId() {
        StringBuilder id = new StringBuilder(5);
        for (int i = 0; i < 5; i++) {
            // nextInt(62) yields 0 to 61, exactly the indexes of the 62-character alphabet, so
            // every character is equally likely.
            id.append(BASE_62_CHARS[RANDOM.nextInt(62)]);
        }
        return id.toString();
    }

    /**
     * Generates a random ID using the current date and time followed by a dash and a short ID.
     *
     * @return A new random ID.
     */
    public static String randomId() {
        // The timestamp is 14 digits, so an ID looks like 20240101120000-aB3xZ: 20 characters in
        // all.
        return DATE_FORMAT.format(new Date()) + "-" + IdGenerator.randomShortId();
    }
}
