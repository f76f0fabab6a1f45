/*
 * Lets the user compare one selected local file with its copy on the default server or group.
 * update enables the action for a single non-folder file when LoadFilesAction returns at least one
 * server wrap. actionPerformed walks those wraps' servers in order and queues a task for the first
 * server whose mappings cover the file. The task built by createTask opens a connection and reads
 * the remote copy of each root in LocalData. It then either reports that both sides are equal or
 * opens a diff viewer on the UI thread.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.diff.DiffManager;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.PerformInBackgroundOption;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.DeploymentNotifier;
import com.jetbrains.plugins.webDeployment.ui.LocalMappingDiffRoot;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.vfs2.FileObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compares local files with their deployed copies on the default server.
 */
public class CompareLocalVsRemoteAction extends DumbAwareAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    // actionPerformed makes the same getExtraWraps call with the same flags, so the enabled state
    // and the servers searched agree.
    final boolean enabled = files != null && files.length == 1 && !files[0].isDirectory() &&
                            !LoadFilesAction.getExtraWraps(e, false, false, true).isEmpty();
    e.getPresentation().setEnabled(enabled);
    // In a context menu a disabled action is hidden; elsewhere it stays visible but disabled.
    if (e.isFromContextMenu()) e.getPresentation().setVisible(enabled);
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    actionPerformedOnProjectView(e);
  }

  /**
   * Does nothing unless the project is valid and exactly one file is selected. The folder check
   * from update is not repeated here.
   */
  protected void actionPerformedOnProjectView(AnActionEvent e) {
    final Project project = getValidProject(e.getDataContext());
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    if (project == null || files == null || files.length != 1) return;
    // The first server of the default server or group that maps the file.
    final PublishConfig config = PublishConfig.getInstance(project);
    for (WebServerGroupingWrap wrap : LoadFilesAction.getExtraWraps(e, false, false, true)) {
      for (WebServerConfig server : wrap.getServers()) {
        // This is the call PublishActionUtil.checkMapping makes with ignoreExcluded true.
        final DeploymentPathMapping mapping = config.getNearestMappingForLocal(files[0].getPath(), false, true, false, server, true).getFirst();
        if (mapping != null) {
          // Only one root is passed, but LocalData and the task accept a list of roots.
          createTask(new LocalData(project, Deployable.create(server, project), List.of(LocalMappingDiffRoot.create(files[0], mapping))))
            .queue();
          // Stops at the first mapped server, so later servers and wraps are not compared. If no
          // server maps the file, nothing happens and no notice is shown.
          return;
        }
      }
    }
  }

  /**
   * Default and disposed projects have no deployment configuration to compare with.
   */
  protected static @Nullable Project getValidProject(@NotNull DataContext dataContext) {
    final Project project = CommonDataKeys.PROJECT.getData(dataContext);
    return project == null || project.isDefault() || project.isDisposed() ? null : project;
  }

  /**
   * A task that loads the remote copies and shows the differences.
   */
  protected @NotNull Task.Backgroundable createTask(@NotNull LocalData data) {
    // Computed once, outside the background thread, and used both to map paths and as the title
    // for diffs and balloons.
    final WebServerConfig server = data.myServer.computeWebServerConfig();
    return new Task.Backgroundable(data.myProject, WDBundle.message("compare.with.0", data.myServer.getName()), true,
                                   PerformInBackgroundOption.ALWAYS_BACKGROUND) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        RemoteConnection connection = null;
        try {
          // One connection serves every root. The finally block closes it even after an error.
          connection = RemoteConnection.open(data.myServer);
          for (LocalMappingDiffRoot root : data.myRoots) {
            final String path = root.getFile().getPath();
            final FileObject remote = connection.resolve(root.getMapping().mapToDeployPath(path, server));
            final byte[] remoteContent = FileTransferUtil.getContent(remote, indicator);
            final byte[] localContent = root.getFile().contentsToByteArray();
            // Plain byte comparison, so files that differ only in line endings or encoding are
            // shown as different.
            if (Arrays.equals(localContent, remoteContent)) {
              notify(WDBundle.message("compare.equal.0", path), NotificationType.INFORMATION);
            }
            else {
              // run is on a background thread, so the diff window is opened later on the UI thread
              // with the contents already read.
              ApplicationManager.getApplication().invokeLater(() -> DiffManager.getInstance().showDiff(data.myProject, new SimpleDiffRequest(
                WDBundle.message("compare.with.0", server.getName()), localContent, remoteContent,
                WDBundle.message("local.file"), WDBundle.message("remote.file"))));
            }
          }
        }
        catch (IOException e) {
          // An IOException from any root ends the loop, so the roots after it are not compared.
          notify(String.valueOf(e.getMessage()), NotificationType.ERROR);
        }
        finally {
          if (connection != null) connection.close();
        }
      }

      private void notify(String message, NotificationType type) {
        DeploymentNotifier.notifyWithBalloon(server.getName(), message, type, null, data.myProject);
      }
    };
  }

  /**
   * The local files to compare, with the server they are compared on.
   */
  protected static final class LocalData {
    /**
     * Package-private final fields, read by the task that createTask builds.
     */
    final @NotNull Project myProject;
    final @NotNull Deployable myServer;
    /**
     * Each root carries a file together with the mapping found for it, and the task uses that
     * mapping to compute the remote path.
     */
    final @NotNull List<LocalMappingDiffRoot> myRoots;

    LocalData(@NotNull Project project, @NotNull Deployable server, @NotNull List<LocalMappingDiffRoot> roots) {
      myProject = project;
      myServer = server;
      myRoots = roots;
    }
  }
}
