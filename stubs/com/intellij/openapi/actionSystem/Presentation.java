// Stand-in for the host IDE's Presentation (text and state of an action).
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;

public final class Presentation {
  private Supplier<String> myText = () -> null;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public String getText() { return myText.get(); }

  /**
   * The text is kept exactly as given, whereas the IDE strips a mnemonic marker such as & from it.
   */
  public void setText(String text) { myText = () -> text; }

  public void setText(Supplier<String> text) { myText = text; }

  public boolean isEnabled() { return myEnabled; }

  public void setEnabled(boolean enabled) { myEnabled = enabled; }

  public boolean isVisible() { return myVisible; }

  public void setVisible(boolean visible) { myVisible = visible; }
}
