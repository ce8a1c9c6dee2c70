package com.normetro.http.util;

/**
 * Base64 for header lines and the tunnel stream: never breaks lines.
 */
public class Base64 {
  public static String encodeBytes(byte[] source) {
    return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
  }

  public static String encodeBytes(byte[] source, int options) {
    return encodeBytes(source);
  }

  public static byte[] decode(String s) {
    return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
  }
}
