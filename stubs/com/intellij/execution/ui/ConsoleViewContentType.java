// Stand-in for the host IDE's ConsoleViewContentType (kind of a console line).
package com.intellij.execution.ui;

public final class ConsoleViewContentType {
  public static final ConsoleViewContentType NORMAL_OUTPUT = new ConsoleViewContentType("NORMAL_OUTPUT");
  public static final ConsoleViewContentType ERROR_OUTPUT = new ConsoleViewContentType("ERROR_OUTPUT");

  private final String myName;

  private ConsoleViewContentType(String name) { myName = name; }

  @Override
  public String toString() { return myName; }
}
