/*
 * Creates a new file inside a remote folder in the remote browser and then opens it for editing.
 * actionPerformed gathers the component, server, connection, single remote item and modal flag
 * from the data context, prompts for a name, and queues an ExtendedNotificationBrowserTask that
 * reuses the browser's connection. The task's only operation refreshes the target and creates it
 * only if it is absent. It then schedules the target for selection in the server tree, and either
 * opens it in the remote editor or warns when a non-file already has that name. Enablement is
 * delegated to CreateSubfolderAction.isEnabled.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.InputValidator;
import com.intellij.openapi.ui.MessageType;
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
import com.jetbrains.plugins.webDeployment.remoteEdit.EditRemoteFileAction;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.NameScope;
import org.jetbrains.annotations.NotNull;

public final class CreateFileAction extends DumbAwareAction {
  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    // Shares the subfolder action's rules: a context component, a deployable and a connection must
    // be present, exactly one directory node must be selected, and there must be at least one
    // remote item.
    final boolean enabled = CreateSubfolderAction.isEnabled(e.getDataContext());

    // Context menus hide the action when it is not applicable; other places only toggle the
    // enabled state.
    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(enabled);
    }
    else {
      e.getPresentation().setEnabled(enabled);
    }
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
    // The single remote item is the parent against which the new name is resolved.
    if (files == null || files.length != 1) return;

    final Boolean isModalContext = PlatformCoreDataKeys.IS_MODAL_CONTEXT.getData(event.getDataContext());
    // Without the modal flag the task cannot be built, so the action stops here.
    if (isModalContext == null) return;

    final Project project = event.getProject();
    // The tree may be null; it is passed through unchanged to scheduleForSelection.
    final ServerTree tree = WebDeploymentDataKeys.SERVER_TREE.getData(event.getDataContext());

    final String title = WDBundle.message("create.file.action.title", server.getName());
    // Both validator methods apply one rule: the name must not be blank and must not contain a
    // backslash. For example, "a\\b" is rejected, while "sub/x.txt" passes here and is only
    // refused later by resolveFile.
    final String name =
      Messages.showInputDialog(component, WDBundle.message("prompt.enter.new.file.name"), title, Messages.getQuestionIcon(), "",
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

    new ExtendedNotificationBrowserTask(project, ConnectionOwnerFactory.createConnectionOwner(project, component), publishConfig, server, WDBundle.message("create.file.action.sentence", name), isModalContext,
                                        component, WDBundle.message("create.file.action.title"), DeploymentRevisionTracker.DEAF,
                                        true) {
      @Override
      protected RemoteConnection getExistingConnection() {
        // Hands the task the connection already held by the remote browser.
        return connection;
      }

      @Override
      protected @NotNull TransferTask.ListBased.ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        // The Ref holds the remote path computed while operations are built, so the operation's
        // execute can read it later.
        final Ref<WebServerConfig.RemotePath> childPath = new Ref<>();

        // With NameScope.CHILD, Commons VFS throws FileSystemException unless the name resolves to
        // a direct child, so "sub/x.txt" fails while the operations list is being built.
        final FileObject file = files[0].resolveFile(name, NameScope.CHILD);
        childPath.set(server.getRemotePath(file));

        final List<TransferOperation.CreateRemoteFile> result = new ArrayList<>();
        result.add(new TransferOperation.CreateRemoteFile("", file) {
          @Override
          public void execute(ExecutionContext context) throws FileSystemException {
            // Refreshes first so that exists() reflects the server's current state.
            DeploymentPathUtils.refreshRemoteFile(file, context);
            // An existing item is not recreated; it is still counted as processed.
            if (!file.exists()) {
              super.execute(context);
            } else {
              context.incCounter("transfer.details.processed");
            }

            // Selection is scheduled whether the file was just created or already existed.
            context.scheduleForSelection(childPath.get(), tree);

            // A file, new or existing, is opened in the editor; anything else with that name, such
            // as a folder, produces a warning balloon instead.
            if (file.isFile()) {
              if (project != null) {
                // The editor is opened later on the UI thread via invokeLater, and only when there
                // is a project.
                ApplicationManager.getApplication().invokeLater(
                  () -> EditRemoteFileAction.editRemoteFile(server, project, file, null, connection, null));
              }
            } else {
              showBalloon(MessageType.WARNING, WDBundle.message("0.already.exists", file.getName().getBaseName()), false);
            }
          }
        });
        // The operations list always holds exactly this one operation, paired with an empty
        // ErrorsAndExclusions.
        return new TransferTask.ListBased.ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
      }
    }.queue();
  }
}
