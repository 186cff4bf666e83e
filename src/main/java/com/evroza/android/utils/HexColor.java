/*
 * Formats only the low 24 RGB bits, dropping alpha: 0xFF112233 gives "#112233".
 */
package com.evroza.android.utils;

public class HexColor {

  public static String toHexString(int color) {
    return String.format("#%06X", (0xFFFFFF & color));
  }
}
