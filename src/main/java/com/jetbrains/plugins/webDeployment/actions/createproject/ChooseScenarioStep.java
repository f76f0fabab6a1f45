package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard step that picks the scenario: local files only, files served from a local folder, or files on a server.
 */
public class ChooseScenarioStep extends BaseStep {
  public static final Object ID = ChooseScenarioStep.class;

  public ChooseScenarioStep(@NotNull CreateProjectModel model) {
    super(WDBundle.message("create.web.project.choose.scenario.step.title"), model);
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
