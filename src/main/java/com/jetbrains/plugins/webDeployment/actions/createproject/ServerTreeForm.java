package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Pair;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Browses a server's folders to pick the project root there and to mark remote folders
 * (resource roots, excluded folders).
 */
public class ServerTreeForm implements Disposable {
  public interface RootChangedListener {
    void rootChanged();
  }

  private final JPanel myRootPanel = new JPanel(new BorderLayout());
  private final List<RootChangedListener> myListeners = new CopyOnWriteArrayList<>();
  private final MultiMap<String, WebServerConfig.RemotePath> myActionPaths = new MultiMap<>();

  public JComponent $$$getRootComponent$$$() {
    return myRootPanel;
  }

  public void addStateChangedListener(@NotNull RootChangedListener listener) {
    myListeners.add(listener);
  }

  /**
   * Shows the server's folders, starting at initialPath.
   *
   * @param chooseProjectRoot whether the user picks the project root (and marks folders under it)
   */
  public void initialize(@NotNull WebServerConfig server, boolean chooseProjectRoot, @NotNull PublishConfig config,
                         @Nullable WebServerConfig.RemotePath initialPath) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** The project root the user set explicitly; empty or null when none is set. */
  public @Nullable String getProjectRootPath() {
    throw new UnsupportedOperationException("not written yet");
  }

  public @Nullable WebServerConfig.RemotePath getSelectedPath() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** The project root; without an explicit one, the selected path becomes the root. */
  public @NotNull String getProjectRootPathOrCommitSelectedPath() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** The temporary mapping of the project root (its deploy path is the root on the server) and its server. */
  public @NotNull Pair<DeploymentPathMapping, WebServerConfig> getTempMapping() {
    throw new UnsupportedOperationException("not written yet");
  }

  /** Action key to the remote folders marked with it. */
  public @NotNull MultiMap<String, WebServerConfig.RemotePath> getActionPaths() {
    return myActionPaths;
  }

  /** For a mounted-folder server, the path relative to its mounted folder; other servers' paths as they are. */
  public static @NotNull String getMountedServerRelativePath(@NotNull String path, @NotNull WebServerConfig server) {
    throw new UnsupportedOperationException("not written yet");
  }

  public JComponent getPreferredFocusedComponent() {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public void dispose() {
    myListeners.clear();
  }
}
