package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard step that picks the local folder to which a server's files are downloaded.
 */
public class SpecifyLocalPathStep extends BaseStep {
  public static final Object ID = SpecifyLocalPathStep.class;

  public SpecifyLocalPathStep(@NotNull CreateProjectModel model) {
    super(WDBundle.message("create.web.project.specify.local.path.step.title"), model);
  }

  @Override
  public @NotNull Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public Object getPreviousStepId() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public boolean isComplete() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  protected void doInit() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public JComponent getInnerComponent() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  protected @NotNull String getSummaryText() {
    throw new UnsupportedOperationException("not written yet");
  }
}
