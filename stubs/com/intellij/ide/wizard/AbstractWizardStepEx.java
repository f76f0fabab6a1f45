// Stand-in for the host IDE's AbstractWizardStepEx: a wizard step known by id, linked to its neighbours by id.
package com.intellij.ide.wizard;

import javax.swing.JComponent;

public abstract class AbstractWizardStepEx {
  public enum CommitType { Prev, Next, Finish }

  private final String myTitle;

  public AbstractWizardStepEx(String title) { myTitle = title; }

  public String getTitle() { return myTitle; }

  public abstract Object getStepId();

  public abstract Object getNextStepId();

  public abstract Object getPreviousStepId();

  public abstract boolean isComplete();

  public abstract void commit(CommitType commitType);

  public abstract JComponent getComponent();

  public abstract JComponent getPreferredFocusedComponent();

  // Called each time the step is shown.
  public void _init() {
  }

  public String getHelpId() { return null; }

  public void dispose() {
  }

  // The stand-in wizard checks isComplete() when Next is pressed, so a change needs no notice.
  protected void fireStateChanged() {
  }
}
