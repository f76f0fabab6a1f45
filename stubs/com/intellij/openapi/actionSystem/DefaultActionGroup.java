// Stand-in for the host IDE's DefaultActionGroup (a list of actions, e.g. a popup menu).
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.List;

public class DefaultActionGroup extends AnAction {
  private final List<AnAction> myChildren = new ArrayList<>();

  public void add(AnAction action) { myChildren.add(action); }

  public List<AnAction> getChildActions() { return myChildren; }

  @Override
  public void actionPerformed(AnActionEvent e) {
  }
}
