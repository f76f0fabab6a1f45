/*
 * Offers a combo box of the servers that fit the chosen scenario, reloaded from all open projects
 * each time the step is shown. On a forward commit it stores the selection in the model. Its next
 * and previous ids branch on the scenario, so one step serves both server scenarios, and
 * AddServerStep reuses this navigation by extending it.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/** Picks one of the servers that fit the scenario. */
public class ChooseServerStep extends BaseStep {
  public static final Object ID = ChooseServerStep.class;
  private final JComboBox<WebServerConfig> myServers = new JComboBox<>();

  public ChooseServerStep(@NotNull CreateProjectModel model) {
    this(WDBundle.message("create.web.project.choose.server.step.title"), model);
    // Only this constructor sets the renderer, so subclasses that use the protected one keep the
    // default rendering. A null item is shown as empty text.
    myServers.setRenderer((list, server, index, selected, focused) -> new JLabel(server == null ? "" : server.getName()));
  }

  /**
   * For subclasses that supply their own title.
   */
  protected ChooseServerStep(@NotNull String title, @NotNull CreateProjectModel model) {
    super(title, model);
  }

  @Override
  public @NotNull Object getStepId() {
    return ID;
  }

  @Override
  public Object getNextStepId() {
    // A local server serves the chosen folder itself, so there is no remote root to pick.
    return myModel.scenario == CreateProjectModel.Scenario.RemoteServer ? ChooseRemotePathStep.ID : ChooseWebPathStep.ID;
  }

  @Override
  public Object getPreviousStepId() {
    // RemoteServer arrives here from the publish options, LocalServer from the local folder
    // chooser.
    return myModel.scenario == CreateProjectModel.Scenario.RemoteServer ? PublishOptionsStep.ID : FileChooserStep.ID_LOCAL_SERVER;
  }

  @Override
  public boolean isComplete() {
    // False when no server fits, which blocks going forward.
    return myServers.getSelectedItem() != null;
  }

  @Override
  public void commit(AbstractWizardStepEx.CommitType commitType) {
    // Going back leaves the model's server unchanged.
    if (commitType != AbstractWizardStepEx.CommitType.Prev) myModel.setServer((WebServerConfig)myServers.getSelectedItem());
  }

  @Override
  protected void doInit() {
    // The scenario may have changed since the step was last shown.
    myServers.setModel(new DefaultComboBoxModel<>(CreateProjectModel.getServers(myModel.scenario).toArray(new WebServerConfig[0])));
  }

  @Override
  public JComponent getInnerComponent() {
    return myServers;
  }
}
