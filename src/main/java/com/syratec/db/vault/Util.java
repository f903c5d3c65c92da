package com.syratec.db.vault;

public final class Util {

  private Util() {}

  /** Null as the empty string. */
  public static String maskNull(String value) {
    return value == null ? "" : value;
  }
}
