package com.jetbrains.plugins.webDeployment.ui.config;

import com.intellij.openapi.project.Project;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The Deployment settings: servers and groups, their mappings and excluded paths, and the options.
 */
public class DeploymentConfigurable {

  /**
   * Opens the settings on the given tab.
   *
   * @param parent the component to center on; null centers on the project frame
   * @param modal  whether the caller waits until the dialog is closed
   */
  public static void show(@Nullable Component parent, boolean modal, @NotNull Project project, int page) {
    throw new UnsupportedOperationException("not written yet");
  }
}
