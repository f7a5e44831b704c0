package com.obrovio.utils;

import java.util.regex.Pattern;

/**
 * Checks on Base64 text.
 */
public class Base64Helper {

    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

    /**
     * True when the text (line breaks and other whitespace left aside) is non-empty Base64: only
     * the Base64 alphabet, at most two '=' of padding at the end, and a length multiple of 4.
     */
    public static boolean isBase64Encoded(String text) {
        // Whitespace is dropped first so that line-wrapped Base64.DEFAULT output passes. A null
        // text throws.
        String compact = text.replaceAll("\\s", "");
        // A 10-character text fails on length alone. An '=' anywhere but the last two places fails
        // the pattern.
        return !compact.isEmpty() && compact.length() % 4 == 0 && BASE64.matcher(compact).matches();
    }
}
