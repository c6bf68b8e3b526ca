/*
 * Hashes text with MD5 and writes each of the 16 digest bytes as two lower-case hex digits, giving
 * 32 characters.
 */
package com.eltenix.core.utils.security;

import java.security.MessageDigest;

public class MD5 {

    /**
     * Lower-case hex digest of the string's UTF-8 bytes.
     */
    public static String getMD5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A null text throws inside the try and ends here as "".
            return "";
        }
    }
}
