/*
 * Creates a new folder under a remote directory in the remote browser and schedules it for
 * selection once created. isEnabled holds the enablement rules and is also used by
 * CreateFileAction. actionPerformed gathers the context values, prompts for a folder name, and
 * queues an ExtendedNotificationBrowserTask that reuses the browser's connection. The task's only
 * operation is a CreateFolder for the child path, followed by the selection request.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidator;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ExtendedNotificationBrowserTask;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.jetbrains.annotations.NotNull;

public final class CreateSubfolderAction extends DumbAwareAction {
  @Override
  public void update(@NotNull AnActionEvent e) {
    final boolean enabled = isEnabled(e.getDataContext());

    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(enabled);
    }
    else {
      e.getPresentation().setEnabled(enabled);
    }
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  /**
   * Every condition must hold: a context component, a deployable and a connection must be present,
   * exactly one directory node must be selected, and there must be at least one remote item.
   */
  static boolean isEnabled(final DataContext dataContext) {
    if (PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext) == null) return false;
    if (WebDeploymentDataKeys.DEPLOYABLE.getData(dataContext) == null) return false;
    if (WebDeploymentDataKeys.REMOTE_CONNECTION.getData(dataContext) == null) return false;
    //noinspection RedundantIfStatement
    {
      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      // A single file node, or a multi-node selection, disables the action.
      if (nodes == null || nodes.length != 1 || !nodes[0].isDirectory()) return false;
      final FileObject[] files = WebDeploymentDataKeys.REMOTE_ITEMS.getData(dataContext);
      // This only needs the remote items to be non-empty; actionPerformed further requires exactly
      // one item.
      if (files == null || files.length == 0) return false;
    }
    return true;
  }

  @Override
  public void actionPerformed(final @NotNull AnActionEvent event) {
    final Component component = event.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT);
    if (component == null) return;

    final Deployable server = WebDeploymentDataKeys.DEPLOYABLE.getData(event.getDataContext());
    if (server == null) return;

    final RemoteConnection connection = WebDeploymentDataKeys.REMOTE_CONNECTION.getData(event.getDataContext());
    if (connection == null) return;

    final FileObject[] files = WebDeploymentDataKeys.REMOTE_ITEMS.getData(event.getDataContext());
    // The single remote item is the parent under which the folder is created.
    if (files == null || files.length != 1) return;

    final Boolean isModalContext = PlatformCoreDataKeys.IS_MODAL_CONTEXT.getData(event.getDataContext());
    if (isModalContext == null) return;

    final Project project = event.getProject();
    final ServerTree tree = WebDeploymentDataKeys.SERVER_TREE.getData(event.getDataContext());

    final String title = WDBundle.message("create.folder.action.title", server.getName());
    // The name must not be blank and must not contain a backslash; a forward slash passes this
    // check but is refused by resolveFile later.
    final String name =
      Messages.showInputDialog(component, WDBundle.message("prompt.enter.new.folder.name"), title, Messages.getQuestionIcon(), "",
                               new InputValidator() {
                                 @Override
                                 public boolean checkInput(String inputString) {
                                   return canClose(inputString);
                                 }

                                 @Override
                                 public boolean canClose(String inputString) {
                                   return !StringUtil.isEmptyOrSpaces(inputString) &&
                                          !inputString.contains("\\");
                                 }
                               });
    // A null result means the dialog was cancelled.
    if (name == null) return;

    final PublishConfig publishConfig;
    // A real project supplies a clone of its PublishConfig; with no project, or with the default
    // project, a fresh PublishConfig(null) is used.
    if (project != null && !project.isDefault()) {
      publishConfig = PublishConfig.getInstance(project).clone();
    }
    else {
      publishConfig = new PublishConfig(null);
    }

    // Declared outside the task so that buildOperationsList can set the path and the operation's
    // execute can read it.
    final Ref<WebServerConfig.RemotePath> childPath = new Ref<>();

    new ExtendedNotificationBrowserTask(project, ConnectionOwnerFactory.createConnectionOwner(project, component), publishConfig, server, WDBundle.message("create.folder.action.sentence", name), isModalContext,
                                        component, title, DeploymentRevisionTracker.DEAF,
                                        true) {
      @Override
      protected RemoteConnection getExistingConnection() {
        // Hands the task the connection already held by the remote browser.
        return connection;
      }

      @Override
      protected @NotNull TransferTask.ListBased.ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        // With NameScope.CHILD, a name such as "a/b" makes resolveFile throw FileSystemException,
        // so no operation is built.
        childPath.set(server.getRemotePath(files[0].resolveFile(name, NameScope.CHILD)));
        final List<TransferOperation.CreateFolder> result = new ArrayList<>();
        result.add(new TransferOperation.CreateFolder(childPath.get()) {
          @Override
          public void execute(ExecutionContext context) throws FileSystemException {
            // Creation runs first, so the selection targets the new folder; if creation throws, no
            // selection is scheduled.
            super.execute(context);
            context.scheduleForSelection(childPath.get(), tree);
          }
        });
        // The operations list holds this single CreateFolder, paired with an empty
        // ErrorsAndExclusions.
        return new TransferTask.ListBased.ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
      }
    }.queue();
  }


}
