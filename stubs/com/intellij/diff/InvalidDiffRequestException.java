// Stand-in for the host IDE's InvalidDiffRequestException.
package com.intellij.diff;

public class InvalidDiffRequestException extends Exception {
  public InvalidDiffRequestException(String message) { super(message); }
}
