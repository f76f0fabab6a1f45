// Stand-in for the host IDE's MessageType (kind of a balloon).
package com.intellij.openapi.ui;

public final class MessageType {
  public static final MessageType WARNING = new MessageType("WARNING");

  private final String myName;

  private MessageType(String name) { myName = name; }

  @Override
  public String toString() { return myName; }
}
