/*
 * Tests whether text starts or ends with an ASCII letter; null or empty text gives false for both.
 */
package com.evroza.android.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class LetterPatterns {
  private final static Pattern startsWithLetterPattern = Pattern.compile("^[a-zA-Z].*");
  /**
   * Under find, a trailing line break is allowed after the letters, so "ab\n" still counts.
   */
  private final static Pattern endsWithLetterPattern = Pattern.compile("[a-zA-Z]+$");

  public static boolean startsWithLetter(String text) {
    if (TextUtils.isEmpty(text)) {
      return false;
    }

    return startsWithLetterPattern.matcher(text).find();
  }

  public static boolean endsWithLetter(String text) {
    if (TextUtils.isEmpty(text)) {
      return false;
    }

    return endsWithLetterPattern.matcher(text).find();
  }

  /**
   * Unlike the patterns, this accepts any cased Unicode letter, such as "é".
   */
  public static boolean isLetter(char c) {
    return Character.isLowerCase(c) || Character.isUpperCase(c);
  }

}
