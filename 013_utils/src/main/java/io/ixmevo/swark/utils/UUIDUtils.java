/*
 * Generates random UUID strings in the standard 36-character hyphenated form.
 */
package io.ixmevo.swark.utils;

import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
        // Prevent instantiation
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

}
