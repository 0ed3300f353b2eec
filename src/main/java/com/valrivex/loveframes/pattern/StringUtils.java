/*
 * Checks strings for real content: "  NULL " and "   " give false, while " a " gives true.
 */
package com.valrivex.loveframes.pattern;

public class StringUtils {
    /** True for a string that holds more than white space and is not the text "null". */
    public static boolean isValidString(String value) {
        return value != null && !value.trim().isEmpty() && !value.trim().equalsIgnoreCase("null");
    }
}
