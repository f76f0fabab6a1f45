/*
 * Collects a name and, in the remote scenario, a mounted folder. On a forward commit it builds a
 * new project-level server and stores it in the shared model. doInit enables the folder field only
 * for RemoteServer each time the step is shown, and isComplete asks for the folder only in that
 * case. Navigation is inherited from ChooseServerStep; only the id, the panel and the commit are
 * overridden.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;

/**
 * Adds a server when none fits the scenario: an in-place one for a local server, a mounted folder for a remote one.
 * It sits where ChooseServerStep would, with the same neighbours.
 */
public class AddServerStep extends ChooseServerStep {
  public static final Object ID = AddServerStep.class;
  private final JTextField myName = new JTextField();
  private final JTextField myFolder = new JTextField();
  /**
   * Zero rows means as many rows as needed, two columns: labels on the left, fields on the right.
   */
  private final JPanel myPanel = new JPanel(new GridLayout(0, 2));

  public AddServerStep(@NotNull CreateProjectModel model) {
    super(WDBundle.message("create.web.project.add.server.step.title"), model);
    myPanel.add(new JLabel("Name:"));
    myPanel.add(myName);
    myPanel.add(new JLabel("Folder:"));
    myPanel.add(myFolder);
  }

  @Override
  public @NotNull Object getStepId() {
    return ID;
  }

  @Override
  public boolean isComplete() {
    // Example: the name "dev" with an empty folder completes for LocalServer but not for
    // RemoteServer. Text made only of whitespace counts as blank.
    return !myName.getText().isBlank() && (!isRemote() || !myFolder.getText().isBlank());
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
    // Going back stores nothing, so the model keeps whatever server it already had.
    if (commitType == AbstractWizardStepEx.CommitType.Prev) return;
    WebServerConfig server = new WebServerConfig();
    // Each forward commit builds a fresh config with a new id, so going forward again replaces the
    // model's server instead of editing it.
    server.setId(WebServerConfig.getNextId());
    server.setName(myName.getText().trim());
    // Kept with the new project.
    server.setIsProjectLevel(true);
    server.getFileTransferConfig().setAccessType(isRemote() ? AccessType.MOUNT : AccessType.IN_PLACE);
    // The folder text is stored for an in-place server too, even though its field is then
    // disabled.
    server.getFileTransferConfig().setMountedFolder(myFolder.getText().trim());
    myModel.setServer(server);
  }

  @Override
  protected void doInit() {
    myFolder.setEnabled(isRemote());
  }

  private boolean isRemote() {
    return myModel.scenario == CreateProjectModel.Scenario.RemoteServer;
  }

  @Override
  public JComponent getInnerComponent() {
    return myPanel;
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myName;
  }
}
