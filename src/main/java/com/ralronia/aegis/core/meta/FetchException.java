/*
 * Checked exception that carries a message together with the throwable that caused it.
 */
package com.ralronia.aegis.core.meta;

public class FetchException extends Exception {
  public FetchException(String s, Throwable throwable) {
    super(s, throwable);
  }
}
