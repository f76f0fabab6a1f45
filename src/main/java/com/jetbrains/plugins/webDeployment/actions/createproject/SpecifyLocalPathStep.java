/*
 * Asks for the local folder in a single text field, sitting between the scenario choice and the
 * publish options steps. The step counts as complete once the field holds any non-blank text, and
 * commit writes the trimmed text into the model's localPath.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/** Picks the local folder to which the server's files are downloaded. */
public class SpecifyLocalPathStep extends BaseStep {
  public static final Object ID = SpecifyLocalPathStep.class;
  private final JTextField myPath = new JTextField();

  public SpecifyLocalPathStep(@NotNull CreateProjectModel model) {
    super(WDBundle.message("create.web.project.specify.local.path.step.title"), model);
  }

  @Override
  public @NotNull Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    return PublishOptionsStep.ID;
  }

  @Override
  public Object getPreviousStepId() {
    return ChooseScenarioStep.ID;
  }

  @Override
  public boolean isComplete() {
    return !myPath.getText().isBlank();
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
    // Trimmed so that surrounding spaces, which isComplete already ignores, never reach the model.
    myModel.localPath = myPath.getText().trim();
  }

  @Override
  public JComponent getInnerComponent() {
    return myPath;
  }
}
