package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.ui.config.ServerOrGroup;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Offers UploadCommitOptions in the commit dialog and uploads the committed files to the server or group chosen there. */
public class DeploymentCheckinHandlerFactory extends CheckinHandlerFactory {
  // A choice not persisted in PublishConfig is kept only while the project is open.
  private final Map<Project, ServerOrGroup> myTempSelections = Collections.synchronizedMap(new WeakHashMap<>());

  @Override
  public @NotNull CheckinHandler createHandler(@NotNull CheckinProjectPanel panel, @NotNull CommitContext commitContext) {
    Project project = panel.getProject();
    PublishConfig config = PublishConfig.getInstance(project);
    // One unpersisted choice per project, shared by all its commit dialogs. The weak key lets the
    // entry go once the project object is collected.
    ServerOrGroup tempSelection = myTempSelections.computeIfAbsent(project, p -> new ServerOrGroup());
    return new CheckinHandler() {
      @Override
      public @Nullable RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
        // No server to upload to, no options.
        if (!GroupedServersConfigManager.getInstance(project).hasServers(true)) return null;
        // The options panel gets tempSelection to hold a choice that is not persisted.
        return new UploadCommitOptions(project, config, tempSelection);
      }

      @Override
      public void checkinSuccessful() {
        // A persisted choice wins over the session one. Null means nothing matches the choice, so
        // nothing is uploaded.
        Pair<WebServerGroupingWrap, WebServerConfig> target =
          config.findServerOrGroup(config.isPersistUploadOnCheckin() ? config.getUploadOnCheckin() : tempSelection);
        if (target == null) return;
        // Local paths of every file in the commit panel, checked against each server's mappings
        // below.
        List<String> paths = ContainerUtil.map(panel.getVirtualFiles(), VirtualFile::getPath);
        for (WebServerConfig server : target.first.getServers()) {
          // Only what the server maps is handed on; a server that maps none of it is left alone.
          List<String> mapped = paths.stream().filter(path -> PublishActionUtil.checkMapping(config, server, path, true)).toList();
          // Each server gets its own transfer. Servers that need no transfer are skipped, even
          // when they map the paths.
          if (server.needsTransfer() && !mapped.isEmpty()) PublishActionUtil.transfer(project, Deployable.create(server, project), mapped, true);
        }
      }
    };
  }
}
