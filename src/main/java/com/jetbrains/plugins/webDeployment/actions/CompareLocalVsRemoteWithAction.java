/*
 * Lets the user compare one selected local file with its counterpart on a server they choose.
 * update enables the action only when exactly one non-directory file is selected and
 * LoadFilesAction.getExtraWraps finds at least one server wrap. actionPerformedOnProjectView
 * repeats those checks and asks the user to pick a server from the wraps. It then resolves the
 * file's nearest path mapping on that server and queues the inherited comparison task with a
 * single diff root.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.ui.LocalMappingDiffRoot;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class CompareLocalVsRemoteWithAction extends CompareLocalVsRemoteAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    // Exactly one file is required: a null or empty selection, several files, or a directory all
    // leave the action disabled.
    boolean enabled = files != null && files.length == 1 && files[0] != null && !files[0].isDirectory();
    if (enabled) {
      // The server lookup runs only after the cheaper selection check has passed.
      enabled = !LoadFilesAction.getExtraWraps(e, false, true, true).isEmpty();
    }
    e.getPresentation().setEnabled(enabled);
    // In context menus a disabled action is hidden; elsewhere it stays visible but greyed out.
    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(enabled);
    }
  }

  @Override
  protected void actionPerformedOnProjectView(final AnActionEvent e) {
    final Project project = getValidProject(e.getDataContext());
    if (project == null) {
      return;
    }
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    // Repeats the update checks, so an unsuitable selection at invocation time does nothing.
    if (files == null || files.length != 1 || files[0] == null || files[0].isDirectory()) {
      return;
    }
    final Collection<WebServerGroupingWrap> wraps = LoadFilesAction.getExtraWraps(e, false, true, true);
    if (wraps.isEmpty()) {
      return;
    }
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    final VirtualFile file = files[0];
    // The chooser returns a promise, and everything below runs only in its success callback.
    PublishActionUtil.chooseServerFromWraps(publishConfig, wraps, e,
                                            WDBundle.message(
                                              "choose.server.to.compare.with"),
                                            false).onSuccess(wrap -> {
      final WebServerConfig server = wrap.getAsSingleServer();
      final DeploymentPathMapping mapping =
        publishConfig.getNearestMappingForLocal(file.getPath(), false, true, false, server, true).getFirst();
      // Without a mapping, or with a mapping whose deploy path is empty, the file has no remote
      // path to compare against, so nothing is queued.
      if (mapping == null || StringUtil.isEmpty(mapping.getDeployPath())) {
        return;
      }

      final LocalData localData = new LocalData(
        project,
        Deployable.create(server, project),
        Collections.singletonList(
          LocalMappingDiffRoot.create(file,
                                      mapping)
        )
      );

      // createTask is inherited from CompareLocalVsRemoteAction and runs the comparison for the
      // single mapped root.
      createTask(localData).queue();
    });
  }
}
