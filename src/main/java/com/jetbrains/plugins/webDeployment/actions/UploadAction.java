package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vfs.VirtualFile;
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

/** Uploads the selected files to the default server or group, asking first when the options say so. */
public class UploadAction extends LoadFilesAction {
  @Override
  protected @NotNull Supplier<String> getLoadHereMessage() {
    return () -> WDBundle.message("upload.here");
  }

  @Override
  protected @NotNull Supplier<String> getLoadToServerMessage(WebServerGroupingWrap firstWrap) {
    return () -> WDBundle.message("upload.to.0", firstWrap.getName());
  }

  @Override
  protected @NotNull String getServerChooserTitle() {
    return WDBundle.message("choose.server.to.upload");
  }

  @Override
  protected boolean supportConfirmation() {
    return true;
  }

  @Override
  protected void execute(@NotNull Project project, PublishConfig publishConfig, @NotNull Deployable server, Change[] changes,
                         ChangeList[] changeLists, FileObject[] walkableItems, @Nullable RemoteConnection walkableItemsConnection,
                         Collection<VirtualFile> roots) {
    PublishActionUtil.transfer(project, server, PublishActionUtil.getLocalPaths(publishConfig, server, changes, walkableItems, roots),
                               true);
  }

  /** The same upload to a server or group the user picks. */
  public static final class ToServer extends UploadAction {
    @Override
    protected boolean isChooseServer() {
      return true;
    }
  }
}
