/*
 * Builds random ids of the given length from 36 lowercase letters and digits, each drawn
 * independently, so 8 characters give 36^8 possible ids.
 */
package monterey.util;

import java.util.concurrent.ThreadLocalRandom;

public class IdGenerator {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    public static String makeRandomId(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        }
        return result.toString();
    }
}
