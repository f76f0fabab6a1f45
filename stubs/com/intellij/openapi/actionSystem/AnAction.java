// Stand-in for the host IDE's AnAction.
package com.intellij.openapi.actionSystem;

public abstract class AnAction {
  private final Presentation myTemplatePresentation = new Presentation();

  public Presentation getTemplatePresentation() { return myTemplatePresentation; }

  public void update(AnActionEvent e) {
  }

  public abstract void actionPerformed(AnActionEvent e);

  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.BGT; }
}
