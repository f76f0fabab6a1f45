package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateProjectModel.Scenario;

import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/** Picks the scenario: local files only, files a local server serves, or files on a server. */
public class ChooseScenarioStep extends BaseStep {
  public static final Object ID = ChooseScenarioStep.class;
  /**
   * The combo starts on the first constant, NoServer, which is also the model's default, so the
   * two agree before any pick.
   */
  private final JComboBox<Scenario> myScenario = new JComboBox<>(Scenario.values());

  public ChooseScenarioStep(@NotNull CreateProjectModel model) {
    super(WDBundle.message("create.web.project.choose.scenario.step.title"), model);
    // The later steps' ids follow the scenario, so it reaches the model as soon as it is picked.
    myScenario.addActionListener(e -> myModel.scenario = (Scenario)myScenario.getSelectedItem());
  }

  @Override
  public @NotNull Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    // A switch expression over the enum: a new scenario fails to compile until it gets a next
    // step.
    return switch (myModel.scenario) {
      case NoServer -> FileChooserStep.ID_NO_SERVER;
      case LocalServer -> FileChooserStep.ID_LOCAL_SERVER;
      case RemoteServer -> SpecifyLocalPathStep.ID;
    };
  }

  @Override
  public Object getPreviousStepId() {
    // The first step.
    return null;
  }

  @Override
  public boolean isComplete() {
    return true;
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
  }

  @Override
  public JComponent getInnerComponent() {
    return myScenario;
  }
}
