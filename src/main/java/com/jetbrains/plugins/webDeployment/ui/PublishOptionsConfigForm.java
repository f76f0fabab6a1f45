/*
 * Swing form for the project-wide deployment options. The constructor lays labels and controls
 * into a two-column grid. reset fills the controls from the bound PublishConfig and apply writes
 * them back. setPublishConfig must be called before either, since both use myConfig.
 */
package com.jetbrains.plugins.webDeployment.ui;

import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/** Form of the deployment options bound to one PublishConfig. */
public class PublishOptionsConfigForm {
  /**
   * Zero rows means any number of rows, two columns; components fill row by row, so the adds in
   * the constructor must keep label and control in pairs.
   */
  private final JPanel myRootPanel = new JPanel(new GridLayout(0, 2));
  private final JLabel myMessage = new JLabel("These options apply to every server of the project.");
  /**
   * Built from every enum value, so any stored value can be shown and chosen.
   */
  private final JComboBox<PublishConfig.AutoUploadState> myAutoUpload = new JComboBox<>(PublishConfig.AutoUploadState.values());
  private final JComboBox<PublishConfig.TraceLevel> myTraceLevel = new JComboBox<>(PublishConfig.TraceLevel.values());
  private final JComboBox<PublishConfig.PromptOnRemoteOverwrite> myPrompt =
    new JComboBox<>(PublishConfig.PromptOnRemoteOverwrite.values());
  private final JCheckBox myExternalChanges = new JCheckBox("Upload external changes");
  private final JCheckBox myDeleteMissing = new JCheckBox("Delete remote files when local are deleted");
  private final JCheckBox myConfirm = new JCheckBox("Confirm before uploading");
  /**
   * Null until setPublishConfig is called.
   */
  private PublishConfig myConfig;

  public PublishOptionsConfigForm() {
    myRootPanel.add(myMessage);
    // Empty filler, so the message takes a whole row and the pairs below stay aligned.
    myRootPanel.add(new JLabel());
    myRootPanel.add(new JLabel("Automatic upload:"));
    myRootPanel.add(myAutoUpload);
    myRootPanel.add(new JLabel("Messages:"));
    myRootPanel.add(myTraceLevel);
    myRootPanel.add(new JLabel("Warn when overwriting remote changes:"));
    myRootPanel.add(myPrompt);
    // The three check boxes fill cells two per row, the last one beside an empty cell.
    myRootPanel.add(myExternalChanges);
    myRootPanel.add(myDeleteMissing);
    myRootPanel.add(myConfirm);
  }

  public JComponent $$$getRootComponent$$$() {
    return myRootPanel;
  }

  /**
   * Only hides the message; its cell and the filler keep their place in the grid.
   */
  public void setShowMessage(boolean show) {
    myMessage.setVisible(show);
  }

  public void setPublishConfig(@NotNull PublishConfig config) {
    myConfig = config;
  }

  /** Writes the form into the config. */
  public void apply() {
    // The edited state is handed back through loadState rather than only changed in place, so the
    // config goes through its own load step.
    PublishConfig.State state = myConfig.getState();
    state.autoUploadState = (PublishConfig.AutoUploadState)myAutoUpload.getSelectedItem();
    state.traceLevel = (PublishConfig.TraceLevel)myTraceLevel.getSelectedItem();
    state.promptOnRemoteOverwrite = (PublishConfig.PromptOnRemoteOverwrite)myPrompt.getSelectedItem();
    state.autoUploadExternalChanges = myExternalChanges.isSelected();
    state.remoteFilesAllowedToDisappearOnAutoupload = myDeleteMissing.isSelected();
    state.confirmBeforeUploading = myConfirm.isSelected();
    myConfig.loadState(state);
  }

  /** Reloads the form from the config. */
  public void reset() {
    // Each control maps to one option both ways, e.g. myDeleteMissing to
    // remoteFilesAllowedToDisappearOnAutoupload, matching apply field for field.
    myAutoUpload.setSelectedItem(myConfig.getAutoUploadState());
    myTraceLevel.setSelectedItem(myConfig.getTraceLevel());
    myPrompt.setSelectedItem(myConfig.getPromptOnRemoteOverwrite());
    myExternalChanges.setSelected(myConfig.isAutoUploadExternalChanges());
    myDeleteMissing.setSelected(myConfig.isRemoteFilesAllowedToDisappearOnAutoupload());
    myConfirm.setSelected(myConfig.isConfirmBeforeUploading());
  }

  public JComponent getPreferredFocusedComponent() {
    // The automatic upload combo gets focus first.
    return myAutoUpload;
  }
}
