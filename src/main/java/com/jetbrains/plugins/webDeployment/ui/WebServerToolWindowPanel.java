package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ex.ToolWindowEx;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Content of the Remote Host tool window: a server chooser above the tree of that server's files.
 */
public class WebServerToolWindowPanel extends JPanel {
  private final @NotNull Project myProject;
  private final @NotNull ToolWindow myToolWindow;

  public WebServerToolWindowPanel(@NotNull Project project, @NotNull ToolWindow toolWindow) {
    super(new BorderLayout());
    myProject = project;
    myToolWindow = toolWindow;
  }

  /** Adds the panel's view options to the tool window's gear menu. */
  public void installGearActions(@NotNull ToolWindowEx toolWindow) {
    throw new UnsupportedOperationException("not written yet");
  }
}
