/*
 * Checked exception that can carry an integer error id; the no-argument constructor leaves the id
 * at zero, which getErrorId then returns.
 */
package com.ralnevan.global.android.social.util;

public class InvalidParameterException extends java.lang.Exception {
  private static final long serialVersionUID = 1L;
  int errorId;

  public InvalidParameterException() {
    super();
  }

  public InvalidParameterException(int inErrorId) {
    super();
    errorId = inErrorId;
  }

  public int getErrorId() {
    return errorId;
  }
}
