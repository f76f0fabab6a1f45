package com.jetbrains.plugins.webDeployment.ui;

import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Form of the deployment options (auto-upload, overwrite, trace level...) bound to one PublishConfig.
 */
public class PublishOptionsConfigForm {
  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  private PublishConfig myConfig;
  // The explanatory message above the options; the wizard hides it.
  private boolean myShowMessage = true;

  public JComponent $$$getRootComponent$$$() {
    return myRootPanel;
  }

  public void setShowMessage(boolean show) {
    myShowMessage = show;
  }

  public void setPublishConfig(@NotNull PublishConfig config) {
    myConfig = config;
  }

  /** Writes the form into the config. */
  public void apply() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** Reloads the form from the config. */
  public void reset() {
    throw new UnsupportedOperationException("not written yet");
  }

  public JComponent getPreferredFocusedComponent() {
    throw new UnsupportedOperationException("not written yet");
  }
}
