/*
 * Copies the paths of the server tree nodes selected in the remote browser to the clipboard, one
 * path per line. update enables the action when at least one node is selected and switches its
 * label between the singular and plural wording. actionPerformed reads the deployable and the
 * nodes from the data context, and hands the string built by getPaths to CopyPasteManager.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.ide.IdeBundle;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.project.DumbAware;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.datatransfer.StringSelection;

import org.jetbrains.annotations.NotNull;

public class CopyServerPathsAction extends AnAction implements DumbAware {
  @Override
  public void actionPerformed(final @NotNull AnActionEvent e) {
    final Deployable server = WebDeploymentDataKeys.DEPLOYABLE.getData(e.getDataContext());
    final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(e.getDataContext());
    // An empty node array passes this check and puts an empty string on the clipboard.
    if (server == null || nodes == null) return;

    CopyPasteManager.getInstance().setContents(new StringSelection(getPaths(server, nodes)));
  }

  private static String getPaths(final Deployable server, final ServerTreeNode[] nodes) {
    // The capacity of 64 characters per node is only a sizing hint; the builder still grows for
    // longer paths.
    final StringBuilder buf = new StringBuilder(nodes.length*64);
    boolean first = true;
    for(ServerTreeNode node: nodes) {
      // A newline goes before every path except the first, so there is no trailing newline: nodes
      // /a and /b give "/a\n/b".
      if (first) {
        first = false;
      }
      else {
        buf.append("\n");
      }
      // For WebDAV servers the raw node path is copied; every other access type goes through
      // getPresentablePath.
      buf.append(server.getAccessType().equals(AccessType.WEBDAV) ? node.getPath() : server.getPresentablePath(node.getPath()));
    }
    return buf.toString();
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // BGT makes update run on a background thread instead of the UI thread.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    final ServerTreeNode[] copyPaths = WebDeploymentDataKeys.SERVER_NODES.getData(e.getDataContext());
    final Presentation presentation = e.getPresentation();
    final boolean enabled = copyPaths != null && copyPaths.length > 0;
    presentation.setEnabled(enabled);
    if (e.isFromContextMenu()) {
      presentation.setVisible(enabled);
    } else {
      presentation.setVisible(true);
    }
    // Exactly one node gets the singular label; null, zero or several nodes get the plural label.
    presentation.setText(copyPaths == null || copyPaths.length != 1
                         ? IdeBundle.messagePointer("action.copy.paths")
                         : IdeBundle.messagePointer("action.copy.path"));
  }

}
