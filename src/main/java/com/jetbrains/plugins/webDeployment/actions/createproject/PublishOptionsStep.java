/*
 * Wizard step that shows the publish options form bound to the model's config. It loads the form
 * from config on entry and writes it back on commit. It always follows the local-path step, and it
 * leads to adding or choosing a server depending on whether the current scenario already has
 * servers.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.ui.PublishOptionsConfigForm;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PublishOptionsStep extends BaseStep {
  public static final Object ID = PublishOptionsStep.class;

  private final JPanel myContentPane;
  private final PublishOptionsConfigForm myForm;

  public PublishOptionsStep(CreateProjectModel model) {
    super(WDBundle.message("create.web.project.publish.options.step.title"), model);
    myContentPane = new JPanel();
    myContentPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myForm = new PublishOptionsConfigForm();
    myContentPane.add(myForm.$$$getRootComponent$$$(),
                      new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                          null, null, null, 0, false));
    // The form is bound to the config once, here, with its message turned off.
    myForm.setShowMessage(false);
    myForm.setPublishConfig(myModel.getConfig());
  }

  public JComponent $$$getRootComponent$$$() {
    return myContentPane;
  }

  @NotNull
  public Object getStepId() {
    return ID;
  }

  public Object getNextStepId() {
    // Goes to adding a server when the current scenario has none, else to choosing one.
    return CreateProjectModel.getServers(myModel.scenario).isEmpty() ? AddServerStep.ID : ChooseServerStep.ID;
  }

  public Object getPreviousStepId() {
    return SpecifyLocalPathStep.ID;
  }

  public boolean isComplete() {
    // This step never blocks the wizard.
    return true;
  }

  public void commit(AbstractWizardStepEx.CommitType commitType) {
    // Unlike the other steps, this one applies the form for every commit type, Prev included, so
    // edits survive going back.
    myForm.apply();
  }

  @Override
  public void doInit() {
    // Each entry reloads the form from config, which drops any edits that were not applied.
    myForm.reset();
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myForm.getPreferredFocusedComponent();
  }

  public JComponent getInnerComponent() {
    return myContentPane;
  }

  public String getHelpId() {
    return "reference.dialogs.new.project.from.existing.files.review.deployment.options";
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  protected String getSummaryText() {
    return WDBundle.message("create.web.project.publish.options.step.summary");
  }

}
