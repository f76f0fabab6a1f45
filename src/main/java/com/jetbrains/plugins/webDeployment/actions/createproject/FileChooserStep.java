/*
 * Wizard step that embeds a folder chooser for picking the project's local root, then records that
 * root and the chooser's local action paths in the shared model. One instance is built per
 * scenario. Each gets its own id, a pair of this class and the scenario, so the no-server and
 * local-server routes hold separate copies. Chooser state changes are re-fired as step state
 * changes. A forward commit copies the chosen root's presentable URL and the chooser's action
 * paths into the model.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.plugins.webDeployment.WDBundle;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class FileChooserStep extends BaseStep {

  public static final ActionTypeDescription.Local[] LOCAL_ACTION_TYPE_DESCRIPTIONS = {ActionTypeDescription.LOCAL_TEST_ROOTS_ACTION_DESCRIPTION,
                                                                                      ActionTypeDescription.LOCAL_EXCLUDE_FOLDERS_ACTION_DESCRIPTION,
                                                                                      ActionTypeDescription.LOCAL_RESOURCE_ROOTS_ACTION_DESCRIPTION};

  public static final Object ID_NO_SERVER = Pair.create(FileChooserStep.class, CreateProjectModel.Scenario.NoServer);
  public static final Object ID_LOCAL_SERVER = Pair.create(FileChooserStep.class, CreateProjectModel.Scenario.LocalServer);

  private final DeploymentFileChooserDialog myDialog;
  private final CreateProjectModel.Scenario myScenario;

  private final JPanel myFormPane;
  private final JPanel myContentPane;

  private final Object myID;

  public FileChooserStep(final CreateProjectModel model, CreateProjectModel.Scenario scenario) {
    super(WDBundle.message("create.web.project.choose.directory.step.title"), model);
    myContentPane = new JPanel();
    myContentPane.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
    myFormPane = new JPanel();
    myFormPane.setLayout(new BorderLayout(0, 0));
    myContentPane.add(myFormPane,
                      new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                          GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                                          null, null, null, 0, false));

    // Any scenario other than NoServer gets the local-server id.
    myID = scenario == CreateProjectModel.Scenario.NoServer ? ID_NO_SERVER : ID_LOCAL_SERVER;
    myScenario = scenario;
    FileChooserDescriptor d = FileChooserDescriptorFactory.createSingleFolderDescriptor();
    myDialog = new DeploymentFileChooserDialog(d, null);
    // The result of this first createCenterPanel call is discarded. The call comes before the
    // title pane is read, and the panel actually shown comes from the second call below.
    myDialog.createCenterPanel();
    JPanel northSection = new JPanel(new BorderLayout());
    myFormPane.add(northSection, BorderLayout.NORTH);
    JComponent titlePane = myDialog.getTitlePane();
    // When the title pane is null, the north section stays empty.
    if (titlePane != null) {
      northSection.add(titlePane, BorderLayout.CENTER);
    }
    JComponent centerSection = new JPanel(new BorderLayout());
    myFormPane.add(centerSection, BorderLayout.CENTER);
    centerSection.add(myDialog.createCenterPanel(), BorderLayout.CENTER);

    myDialog.addListener(new DeploymentFileChooserDialog.StateChangeListener() {
      @Override
      public void stateChanged() {
        FileChooserStep.this.fireStateChanged();
      }
    });
  }

  public JComponent $$$getRootComponent$$$() {
    return myContentPane;
  }

  @NotNull
  public Object getStepId() {
    return myID;
  }

  public Object getNextStepId() {
    // NoServer has no next step here. Other scenarios go to adding a server when the scenario has
    // none, else to choosing one.
    if (myScenario == CreateProjectModel.Scenario.NoServer) {
      return null;
    }
    else {
      return CreateProjectModel.getServers(myScenario).isEmpty() ? AddServerStep.ID : ChooseServerStep.ID;
    }
  }

  public Object getPreviousStepId() {
    return ChooseScenarioStep.ID;
  }

  public boolean isComplete() {
    // The instance for a scenario the user did not pick never blocks the wizard; the active
    // instance needs a chosen folder.
    if (myScenario != myModel.scenario) {
      return true;
    }
    return myDialog.getProjectRoot() != null;
  }

  public void commit(AbstractWizardStepEx.CommitType commitType) {
    if (commitType == AbstractWizardStepEx.CommitType.Prev) {
      return;
    }

    // The chosen root's presentable URL becomes the model's local path. The remote-path step later
    // uses it for the temp mapping and for the local project exclusion.
    myModel.localPath = myDialog.getProjectRoot().getPresentableUrl();

    processActionPaths();
  }

  private void processActionPaths() {
    MultiMap<String, VirtualFile> actionPaths = myDialog.getActionPaths();

    // Local action paths are replaced, not merged, so a repeated commit leaves no stale entries.
    myModel.getLocalActionPaths().clear();
    myModel.getLocalActionPaths().putAllValues(actionPaths);
  }

  protected void doInit() {
  }

  @Override
  public JComponent getPreferredFocusedComponent() {
    return myDialog.getPreferredFocusedComponent();
  }

  @Override
  public JComponent getInnerComponent() {
    return myContentPane;
  }

  public void dispose() {
    // Disposing the step closes the embedded chooser dialog with exit code 0.
    myDialog.close(0);
  }

  public String getHelpId() {
    return "reference.dialogs.new.project.from.existing.files.choose.project.directory";
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  protected String getSummaryText() {
    return WDBundle.message("create.web.project.file.chooser.step.summary");
  }

}
