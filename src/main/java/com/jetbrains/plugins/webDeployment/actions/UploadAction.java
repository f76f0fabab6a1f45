/*
 * Supplies the upload variant of the shared load-files action: the labels for the local and server
 * entries, the chooser title, confirmation support and the upload itself. actionPerformed stores
 * the remote tree from the event before the base class runs. execute later passes that tree to a
 * queued LoadTask built from the local paths of the changes, remote items or roots it is given.
 * ToServer differs only in having the base class offer a server chooser.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

import java.util.Collection;
import java.util.function.Supplier;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Uploads the selected files to the default server or group, asking first when the options say so. */
public class UploadAction extends LoadFilesAction {
  /**
   * Overwritten on every invocation, and null when the event carries no server tree.
   */
  private @Nullable ServerTree myTree;

  @Override
  protected @NotNull Supplier<String> getLoadHereMessage() {
    // Returned as a supplier, so the bundle text is looked up only when the base class asks for
    // it.
    return () -> WDBundle.message("upload.here");
  }

  @Override
  protected @NotNull Supplier<String> getLoadToServerMessage(WebServerGroupingWrap firstWrap) {
    // The wrap's name is read when the supplier runs, not when it is created.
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
  public void actionPerformed(@NotNull AnActionEvent e) {
    // Invoked at the remote tree, the upload runs at once and selects what it uploaded there.
    myTree = e.getData(WebDeploymentDataKeys.SERVER_TREE);
    // execute reads myTree, so the field has to be set before the base class gets control.
    super.actionPerformed(e);
  }

  @Override
  protected void execute(@NotNull Project project, PublishConfig publishConfig, @NotNull Deployable server, Change[] changes,
                         ChangeList[] changeLists, FileObject[] walkableItems, @Nullable RemoteConnection walkableItemsConnection,
                         Collection<VirtualFile> roots) {
    // The local paths are resolved against publishConfig and the server from whichever of changes,
    // remote items and roots were passed in.
    final PublishActionUtil.LoadTask task = new PublishActionUtil.LoadTask(
      project, server, PublishActionUtil.getLocalPaths(publishConfig, server, changes, walkableItems, roots), true, null);
    // Set before queue(), because the task may start as soon as it is queued.
    task.myTree = myTree;
    task.queue();
  }

  /** The same upload to a server or group the user picks. */
  public static final class ToServer extends UploadAction {
    @Override
    protected boolean isChooseServer() {
      return true;
    }
  }
}
