package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.PreserveRemoteChangeLocal;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Downloads the selected files from the default server or group. */
public class DownloadAction extends LoadFilesAction {
  @Override
  protected @NotNull Supplier<String> getLoadHereMessage() {
    // A Supplier, so the text is looked up only when it is shown.
    return () -> WDBundle.message("download.here");
  }

  @Override
  protected @NotNull Supplier<String> getLoadToServerMessage(WebServerGroupingWrap firstWrap) {
    return () -> WDBundle.message("download.from.0", firstWrap.getName());
  }

  @Override
  protected @NotNull String getServerChooserTitle() {
    return WDBundle.message("choose.server.to.download");
  }

  @Override
  protected void execute(@NotNull Project project, PublishConfig publishConfig, @NotNull Deployable server, Change[] changes,
                         ChangeList[] changeLists, FileObject[] walkableItems, @Nullable RemoteConnection walkableItemsConnection,
                         Collection<VirtualFile> roots) {
    // The paths come from changes, roots or remote items, in that order of precedence.
    final Collection<String> paths = PublishActionUtil.getLocalPaths(publishConfig, server, changes, walkableItems, roots);
    // Remote items the user picks in the tree are taken as they are: the remote change is kept
    // locally without a merge, while remote decisions stay the options' own.
    final PublishActionUtil.LoadTask task = new PublishActionUtil.LoadTask(project, server, paths, false, null);
    (walkableItems == null ? task : new PublishActionUtil.LoadTask(project, server, paths, false, new PreserveRemoteChangeLocal(task, false)))
      .queue();
  }

  /** The same download from a server or group the user picks. */
  public static final class FromServer extends DownloadAction {
    @Override
    protected boolean isChooseServer() {
      // Asks the user for the server instead of using the default.
      return true;
    }
  }
}
