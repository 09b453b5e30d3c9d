/*
 * Immutable pair of an integer code and a message string. ErrorMessages uses the message as a
 * dictionary key.
 */
package com.ralronia.aegis.core.meta;

public class MetaResult {

  private final int code;
  private final String message;

  public MetaResult(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

}
