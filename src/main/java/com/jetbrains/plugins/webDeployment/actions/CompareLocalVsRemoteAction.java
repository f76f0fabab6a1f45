package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.ui.LocalMappingDiffRoot;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compares local files with their deployed copies on the default server.
 */
public class CompareLocalVsRemoteAction extends DumbAwareAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    throw new UnsupportedOperationException("not written yet");
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    actionPerformedOnProjectView(e);
  }

  protected void actionPerformedOnProjectView(AnActionEvent e) {
    throw new UnsupportedOperationException("not written yet");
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
    throw new UnsupportedOperationException("not written yet");
  }

  /**
   * The local files to compare, with the server they are compared on.
   */
  protected static final class LocalData {
    final @NotNull Project myProject;
    final @NotNull Deployable myServer;
    final @NotNull List<LocalMappingDiffRoot> myRoots;

    LocalData(@NotNull Project project, @NotNull Deployable server, @NotNull List<LocalMappingDiffRoot> roots) {
      myProject = project;
      myServer = server;
      myRoots = roots;
    }
  }
}
