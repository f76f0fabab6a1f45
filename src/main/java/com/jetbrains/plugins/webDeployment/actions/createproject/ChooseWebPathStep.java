/*
 * Holds a text field for the web path, starting at "/". Every commit writes its trimmed text to
 * the model, going back included. It has no next step, so the wizard can finish here.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/** Sets the web path under which the project root is served; the last step of both server scenarios. */
public class ChooseWebPathStep extends BaseStep {
  public static final Object ID = ChooseWebPathStep.class;
  private final JTextField myWebPath = new JTextField("/");

  public ChooseWebPathStep(@NotNull CreateProjectModel model) {
    super(WDBundle.message("create.web.project.choose.web.path.step.title"), model);
  }

  @Override
  public @NotNull Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    return null;
  }

  @Override
  public Object getPreviousStepId() {
    if (myModel.scenario == CreateProjectModel.Scenario.RemoteServer) return ChooseRemotePathStep.ID;
    // For LocalServer, when no in-place server exists, AddServerStep took ChooseServerStep's
    // place. The list is fetched again at this point, so it reflects the servers as they are when
    // the user goes back.
    return CreateProjectModel.getServers(myModel.scenario).isEmpty() ? AddServerStep.ID : ChooseServerStep.ID;
  }

  @Override
  public boolean isComplete() {
    return true;
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
    myModel.webPath = myWebPath.getText().trim();
  }

  @Override
  public JComponent getInnerComponent() {
    return myWebPath;
  }
}
