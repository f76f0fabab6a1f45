package com.jetbrains.plugins.webDeployment;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State of one running transfer: its target, connection, progress, result counters and the remote
 * paths to select in the tree once it is done.
 */
public class ExecutionContext {
  private final @Nullable Project myProject;
  private final @NotNull PublishConfig myConfig;
  private final @NotNull Deployable myServer;
  private final @NotNull ProgressIndicator myIndicator;
  private final @NotNull RemoteConnection myConnection;
  private final boolean myServerSideModification;
  // Counter keys are bundle keys of the summary lines, kept in first-use order.
  private final Map<String, Integer> myCounters = new LinkedHashMap<>();
  /**
   * Entries with a null tree are kept here and skipped by selectScheduled.
   */
  private final List<Pair<WebServerConfig.RemotePath, ServerTree>> mySelections = new ArrayList<>();

  public ExecutionContext(@Nullable Project project, @NotNull PublishConfig config, @NotNull Deployable server,
                          @NotNull ProgressIndicator indicator, @NotNull RemoteConnection connection,
                          boolean serverSideModification) {
    myProject = project;
    myConfig = config;
    myServer = server;
    myIndicator = indicator;
    myConnection = connection;
    myServerSideModification = serverSideModification;
  }

  public @Nullable Project getProject() {
    return myProject;
  }

  public @NotNull PublishConfig getConfig() {
    return myConfig;
  }

  public @NotNull Deployable getServer() {
    return myServer;
  }

  public @NotNull ProgressIndicator getProgressIndicator() {
    return myIndicator;
  }

  public @NotNull RemoteConnection getConnection() {
    return myConnection;
  }

  /**
   * True when the remote side is changed (upload), false when local files are (download).
   */
  public boolean isServerSideModification() {
    return myServerSideModification;
  }

  public synchronized void incCounter(@NotNull String key) {
    // A key's first use adds it with 1 and fixes its place in the summary; later uses add 1.
    myCounters.merge(key, 1, Integer::sum);
  }

  /**
   * The tree may be null (no remote browser); the task selects the path after it has finished.
   */
  public synchronized void scheduleForSelection(@NotNull WebServerConfig.RemotePath path, @Nullable ServerTree tree) {
    mySelections.add(Pair.create(path, tree));
  }

  /** After the transfer: each tree that paths were scheduled in is re-read and selects them. */
  public synchronized void selectScheduled() {
    // Grouped so each tree is refreshed once with all its paths. Trees and paths keep scheduling
    // order.
    final Map<ServerTree, List<WebServerConfig.RemotePath>> byTree = new LinkedHashMap<>();
    for (Pair<WebServerConfig.RemotePath, ServerTree> selection : mySelections) {
      if (selection.second != null) byTree.computeIfAbsent(selection.second, tree -> new ArrayList<>()).add(selection.first);
    }
    // invokeLater runs the tree work on the UI thread after this method returns. The schedule is
    // not cleared, so a second call selects the same paths again.
    byTree.forEach((tree, paths) -> ApplicationManager.getApplication().invokeLater(() -> tree.refreshAndSelect(paths)));
  }

  /** The counter lines, e.g. "Transferred: 2, Up to date: 1". */
  public synchronized @NotNull String getSummary() {
    final List<String> lines = new ArrayList<>();
    // Example: counts 2 and 1 give "Transferred: 2, Up to date: 1" with localized names. No
    // counters give "".
    myCounters.forEach((key, count) -> lines.add(WDBundle.message(key) + ": " + count));
    return String.join(", ", lines);
  }

  /** Errors are always shown; other lines from the brief trace level on. */
  public void console(@NotNull String message, @NotNull ConsoleViewContentType type) {
    FileTransferToolWindow.printWithTimestamp(myProject, myServer.computeWebServerConfig(), message, type,
                                              type == ConsoleViewContentType.ERROR_OUTPUT ? PublishConfig.TraceLevel.ERRORS
                                                                                          : PublishConfig.TraceLevel.BRIEF);
  }
}
