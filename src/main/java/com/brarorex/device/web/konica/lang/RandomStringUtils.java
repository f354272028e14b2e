/*
 * Adds a helper that appends random digits to a prefix so the result is count characters long.
 */
package com.brarorex.device.web.konica.lang;

public class RandomStringUtils extends org.apache.commons.lang.RandomStringUtils {
    public static String randomNumeric(String prefix, int count) {
        return prefix + random(count - prefix.length(), false, true);
    }
}
