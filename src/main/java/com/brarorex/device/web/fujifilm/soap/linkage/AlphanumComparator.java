/*
 * Comparator giving natural ordering to strings. It walks both strings with separate indexes,
 * because a digit run such as "007" in one string can match a shorter run such as "7" in the
 * other. Digit runs are compared by numeric value through their text, so runs too long for int or
 * long still work. Null arguments throw NullPointerException on the first length call.
 */
package com.brarorex.device.web.fujifilm.soap.linkage;

import java.util.Comparator;

/**
 * Orders strings the way people read them: runs of digits are compared by their number, so
 * "page2" comes before "page10". Other characters are compared one by one.
 */
public class AlphanumComparator implements Comparator<String> {

    @Override
    public int compare(final String a, final String b) {
        int i = 0;
        int j = 0;
        // Each pass consumes either one whole digit run from each string or one character from
        // each, so i and j can move apart.
        while (i < a.length() && j < b.length()) {
            final char ca = a.charAt(i);
            final char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                final int endA = endOfDigits(a, i);
                final int endB = endOfDigits(b, j);
                // Example with "page2" and "page10": the letters match, then "2" and "10" have
                // lengths 1 and 2, so the result is negative.
                final String na = stripZeros(a.substring(i, endA));
                final String nb = stripZeros(b.substring(j, endB));
                // Without leading zeros, the longer run of digits is the larger number.
                int result = na.length() != nb.length() ? Integer.compare(na.length(), nb.length()) : na.compareTo(nb);
                if (result != 0) {
                    return result;
                }
                // Equal numbers mean scanning resumes after both runs. As a result, "a01" and "a1"
                // compare as 0.
                i = endA;
                j = endB;
            } else {
                // Case matters here: 'B' (66) sorts before 'a' (97).
                if (ca != cb) {
                    return Character.compare(ca, cb);
                }
                i++;
                j++;
            }
        }
        // A common prefix has run out, so whichever string has more left sorts last. For "ab"
        // against "abc" this gives 0 compared with 1, which is negative.
        return Integer.compare(a.length() - i, b.length() - j);
    }

    /**
     * Returns the index just past the digit run starting at start, or start itself if the
     * character there is not a digit.
     */
    private static int endOfDigits(final String s, final int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    private static String stripZeros(final String digits) {
        int k = 0;
        // Stops one short of the end, so "000" becomes "0" rather than the empty string and still
        // compares by length.
        while (k < digits.length() - 1 && digits.charAt(k) == '0') {
            k++;
        }
        return digits.substring(k);
    }
}
