/*
 * Checks only length: a non-null phone number of exactly 11 characters, a code of exactly 6.
 */
package com.weltezo.android.util;

public class ValidationUtils {
    public static boolean isPhoneNumber(String phoneNumber) {
        return phoneNumber != null && phoneNumber.length() == 11;
    }

    public static boolean isVerificationCode(String verificationCode) {
        return verificationCode != null && verificationCode.length() == 6;
    }
}
