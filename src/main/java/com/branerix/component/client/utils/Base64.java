/*
 * Encodes bytes to padded standard Base64 using only a StringBuilder and array lookups; an empty
 * array gives an empty string.
 */
package com.branerix.component.client.utils;

/**
 * Base64 encoding (RFC 4648, with padding) that also compiles for the browser.
 */
public class Base64 {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encode(byte[] data) {
        // Each group of up to three bytes yields four characters, so 4 bytes give exactly 8.
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            sb.append(ALPHABET[(n >> 18) & 63]);
            sb.append(ALPHABET[(n >> 12) & 63]);
            // A final group of one byte yields two characters and two '=' signs.
            sb.append(i + 1 < data.length ? ALPHABET[(n >> 6) & 63] : '=');
            sb.append(i + 2 < data.length ? ALPHABET[n & 63] : '=');
        }
        return sb.toString();
    }
}
