// Stand-in for the host IDE's ToolWindowAnchor (the side a tool window sits on).
package com.intellij.openapi.wm;

public final class ToolWindowAnchor {
  public static final ToolWindowAnchor LEFT = new ToolWindowAnchor("left");
  public static final ToolWindowAnchor RIGHT = new ToolWindowAnchor("right");

  private final String myText;

  private ToolWindowAnchor(String text) { myText = text; }

  public static ToolWindowAnchor fromText(String text) {
    return RIGHT.myText.equals(text) ? RIGHT : LEFT;
  }

  @Override
  public String toString() { return myText; }
}
