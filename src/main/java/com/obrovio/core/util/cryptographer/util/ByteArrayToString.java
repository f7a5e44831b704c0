package com.obrovio.core.util.cryptographer.util;

/**
 * Lower-case hexadecimal text of a byte array, two digits per byte.
 */
public class ByteArrayToString {
    public static String get(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf drops the sign extension of negative bytes, so 0xA5 gives "a5". An empty
            // array gives "".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
