/*
 * Returns the MD5 of a string as 32 lowercase hex digits, or null after logging any exception,
 * including a null input.
 */
package com.weltezo.android.util;

import com.draratro.android.log.AppLogger;

import java.security.MessageDigest;

public class Md5Utils {
    public static synchronized String md5(String strSrc) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            md.update(strSrc.getBytes());
            byte[] digest = md.digest();
            int i;
            StringBuffer buffer = new StringBuffer("");
            for (int offset = 0; offset < digest.length; offset++) {
                // Java bytes are signed: -1 becomes 255 and prints as ff, while 10 prints as a and
                // gets a leading 0, giving 0a.
                i = digest[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buffer.append("0");
                buffer.append(Integer.toHexString(i));
            }
            return buffer.toString();
        } catch (Exception e) {
            AppLogger.d("MD5Utils", "toMD5 error" + e.toString());
        }
        return null;
    }
}
