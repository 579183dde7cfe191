/*
 * Produces the lower-case hex MD5 that OkHttpUtil uses to sign request strings: two characters per
 * digest byte, 32 in all.
 */
package com.beltania.rednews.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * MD5 of request strings, used to sign them.
 */
public class MD5 {

    /** Lower-case hex MD5 of the UTF-8 bytes of s. */
    public static String sign(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the byte into 0 to 255 before formatting, e.g. -1 becomes ff.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 is always present on Android and the JVM
            throw new RuntimeException(e);
        }
    }
}
