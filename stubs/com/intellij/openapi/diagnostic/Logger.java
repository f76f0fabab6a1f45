// Stand-in for the host IDE's Logger: warnings and errors to standard error; debug and trace with -Didea.debug=true.
package com.intellij.openapi.diagnostic;

public class Logger {
  private static final boolean DEBUG = Boolean.getBoolean("idea.debug");
  private final String myName;

  private Logger(String name) {
    myName = name;
  }

  public static Logger getInstance(Class<?> cls) {
    // The logger is named by the simple class name here, whereas the IDE uses # followed by the
    // full class name.
    return new Logger(cls.getSimpleName());
  }

  public boolean isTraceEnabled() {
    return DEBUG;
  }

  public void trace(String message) {
    if (DEBUG) print("TRACE", message, null);
  }

  public void debug(String message) {
    if (DEBUG) print("DEBUG", message, null);
  }

  public void debug(Throwable t) {
    if (DEBUG) print("DEBUG", "", t);
  }

  public void warn(String message) {
    print("WARN", message, null);
  }

  public void warn(Throwable t) {
    print("WARN", "", t);
  }

  public void warn(String message, Throwable t) {
    print("WARN", message, t);
  }

  public void error(String message) {
    print("ERROR", message, null);
  }

  public void error(Throwable t) {
    print("ERROR", "", t);
  }

  public boolean assertTrue(boolean value) {
    return assertTrue(value, "");
  }

  public boolean assertTrue(boolean value, Object message) {
    if (!value) print("ERROR", "Assertion failed: " + message, null);
    return value;
  }

  private void print(String level, String message, Throwable t) {
    System.err.println(level + " [" + myName + "] " + message);
    if (t != null) t.printStackTrace();
  }
}
