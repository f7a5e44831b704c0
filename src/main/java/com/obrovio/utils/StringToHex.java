package com.obrovio.utils;

/**
 * Hex of text.
 */
public class StringToHex {

    /**
     * The hex code of each character, two digits at least ("$" gives "24").
     */
    public static String convertStringToHex(String text) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Works per UTF-16 char, so a char above 0xFF gives more digits: "€" gives "20AC".
            hex.append(String.format("%02X", (int) text.charAt(i)));
        }
        return hex.toString();
    }
}
