package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.MultiMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A local folder chooser embedded in a wizard step rather than shown as a dialog: it picks the
 * project root and marks local folders (test roots, resource roots, excluded folders).
 */
public class DeploymentFileChooserDialog {
  public interface StateChangeListener {
    void stateChanged();
  }

  private final @NotNull FileChooserDescriptor myDescriptor;
  private final @Nullable Project myProject;
  private final List<StateChangeListener> myListeners = new CopyOnWriteArrayList<>();

  public DeploymentFileChooserDialog(@NotNull FileChooserDescriptor descriptor, @Nullable Project project) {
    myDescriptor = descriptor;
    myProject = project;
  }

  public void addListener(@NotNull StateChangeListener listener) {
    myListeners.add(listener);
  }

  /** The chooser's tree; the same component on every call. */
  public JComponent createCenterPanel() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** The path field above the tree; null when there is none. */
  public @Nullable JComponent getTitlePane() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** The chosen folder; null when none is chosen. */
  public @Nullable VirtualFile getProjectRoot() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** Action key to the local folders marked with it. */
  public @NotNull MultiMap<String, VirtualFile> getActionPaths() {
    throw new UnsupportedOperationException("not written yet");
  }

  public JComponent getPreferredFocusedComponent() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** Releases the chooser; the exit code is that of a closed dialog. */
  public void close(int exitCode) {
    throw new UnsupportedOperationException("not written yet");
  }
}
