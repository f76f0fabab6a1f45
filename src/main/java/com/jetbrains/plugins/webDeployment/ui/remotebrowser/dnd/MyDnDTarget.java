/*
 * Accepts drag-and-drop into the remote server tree, whether the source is remote paths from the
 * same server tree or local virtual files. During the drag, update resolves the tree node under
 * the pointer, classifies the dragged PSI elements, rejects invalid drops with an explanatory
 * message and highlights the target row. On drop, the same extraction is repeated and the action
 * is passed to RemoteMoveProvider: remote sources become a move or copy within the server, and
 * local files become an upload.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.dnd.DnDAction;
import com.intellij.ide.dnd.DnDEvent;
import com.intellij.ide.dnd.DnDTarget;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.ui.awt.RelativeRectangle;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import javax.swing.tree.TreePath;

public class MyDnDTarget implements DnDTarget {
    private final ServerTree myTree;

    public MyDnDTarget(ServerTree tree) {
      myTree = tree;
    }

    @Override
    public boolean update(final DnDEvent aEvent) {
      // All checks run inside a write-intent read action, since extracting and validating dragged
      // PSI elements reads PSI.
      return WriteIntentReadAction.compute((Computable<Boolean>)()-> {
        // Drops are only considered when the drag is over this exact tree component; any other
        // handler component is refused at once.
        boolean dropPossible = myTree == aEvent.getHandlerComponent();
        String message = null;
        if (dropPossible) {
          final ServerTreeNode serverTreeNode = getTargetNode(aEvent);
          if (serverTreeNode == null) {
            dropPossible = false;
          }
          else {
            // The same PSI elements are classified two ways; if both a remote-path and a
            // local-file view are found, the remote branch takes precedence here and in drop.
            final PsiElement[] psiElements = RemoteMoveProvider.extractPsiElements(aEvent);
            final Collection<WebServerConfig.RemotePath> paths = RemoteMoveProvider.extractRemotePaths(psiElements, myTree.getProject());
            final Collection<VirtualFile> elements = RemoteMoveProvider.extractVirtualFiles(psiElements);
            // Rejects moving a remote folder into itself or one of its descendants, comparing
            // paths with the server's case-sensitivity setting.
            if (paths != null && !RemoteMoveProvider.isRemoteTargetValid(paths, serverTreeNode.getPath(), myTree.getServer().isCaseSensitive())) {
              dropPossible = false;
              message = WDBundle.message("can.t.move.folder.into.its.descendant.folder");
            }
            else if (elements != null && !RemoteMoveProvider.isValidLocalSource(elements)) {
              // Local sources that fail isValidLocalSource are refused without a message, so the
              // default drop-refused feedback is shown.
              dropPossible = false;
            }
            else if (paths == null && elements == null) {
              dropPossible = false;
            }
            else {
              // The message tells the user whether the drop will move remote items or upload local
              // ones.
              message = paths != null ? WDBundle.message("move.selected.items.here") : WDBundle.message("upload.selected.items.here");
            }
          }
        }

        if (dropPossible) {
          final Point point = aEvent.getPoint();
          // Highlighting uses the row closest to the event point; getPathBounds returns null when
          // there is no such row, and then nothing is highlighted.
          final TreePath targetPath = myTree.getClosestPathForLocation(point.x, point.y);
          final Rectangle bounds = myTree.getPathBounds(targetPath);
          if (bounds != null) {
            aEvent.setHighlighting(new RelativeRectangle(myTree, bounds), 1);
          }
        }

        if (message != null) {
          // The two setDropPossible overloads separate drops that carry a message from those that
          // use the default text.
          aEvent.setDropPossible(dropPossible, message);
        }
        else {
          aEvent.setDropPossible(dropPossible);
        }

        return false;
      });
    }

    private ServerTreeNode getTargetNode(final DnDEvent aEvent) {
      // The event point is converted into tree coordinates first, and the nearest row is taken, so
      // a point below the last row still resolves to that row.
      final Point point = aEvent.getPointOn(myTree);
      final TreePath targetPath = myTree.getClosestPathForLocation(point.x, point.y);
      return ServerTree.getServerTreeNode(targetPath);
    }

    @Override
    public void drop(final DnDEvent aEvent) {
      final ServerTreeNode targetNode = getTargetNode(aEvent);
      final PsiElement[] psiElements = RemoteMoveProvider.extractPsiElements(aEvent);
      final Collection<WebServerConfig.RemotePath> sourcePaths = RemoteMoveProvider.extractRemotePaths(psiElements, myTree.getProject());
      final Collection<VirtualFile> sourceElements = RemoteMoveProvider.extractVirtualFiles(psiElements);
      // Remote paths win over local files; the transfer is a move only when the drag action is
      // MOVE, otherwise a copy.
      if (sourcePaths != null) {
        RemoteMoveProvider.performRemoteToRemotePaste(sourcePaths, targetNode, myTree, myTree.getProject(), myTree.getServer(),
                                                      DnDAction.MOVE == aEvent.getAction(),
                                                      true);
      } else if (sourceElements != null) {
        // Local uploads always pass false as the last argument, whatever the drag action was.
        RemoteMoveProvider.performLocalToRemotePaste(sourceElements, targetNode, myTree, myTree.getProject(),
                                                     myTree.getServer(), false);
      }
    }
  }
