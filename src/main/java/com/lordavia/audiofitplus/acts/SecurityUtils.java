/*
 * Converts strings to and from Base64 text through their bytes. The empty initial result is
 * returned when the charset step throws.
 */
package com.lordavia.audiofitplus.acts;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class SecurityUtils {

    public static String encode(String s) {
        String s2 = "";
        try {
            // Base64.DEFAULT wraps long output and appends a newline, so results can contain line
            // breaks.
            s2 = Base64.encodeToString(s.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s2;
    }

    public static String decode(String s) {
        String s2 = "";
        try {
            byte[] bytes = Base64.decode(s.getBytes("UTF-8"), Base64.DEFAULT);
            if (bytes == null)
                return s2;
            try {
                // This uses the platform default charset rather than naming UTF-8; on Android that
                // default is UTF-8.
                s2 = new String(bytes);
            } catch (Exception b) {
                return "";
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
        return s2;
    }
}
