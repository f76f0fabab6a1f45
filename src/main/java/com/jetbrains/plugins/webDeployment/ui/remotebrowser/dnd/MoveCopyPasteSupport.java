/*
 * Wires cut, copy and paste for the remote server tree into the IDE clipboard and keeps the tree's
 * display in step with clipboard changes. Cut and copy wrap the tree's selection into a single PSI
 * element and hand it to PsiCopyPasteManager, flagged as cut or copy. Paste reads the data context
 * for the selected server nodes, then takes one of two routes: a remote-to-remote paste from that
 * wrapped element, or an upload of local project files found on the clipboard. The listener reacts
 * to clipboard changes by invalidating the parents of affected tree nodes so they are redrawn.
 */
package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.CopyPasteSupport;
import com.intellij.ide.CopyPasteUtil;
import com.intellij.ide.CopyProvider;
import com.intellij.ide.CutProvider;
import com.intellij.ide.PasteProvider;
import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.ui.tree.StructureTreeModel;
import com.intellij.ui.treeStructure.SimpleNode;
import com.intellij.util.containers.ArrayListSet;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Collection;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;

import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.checkNotEmpty;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.createPsiElementWithData;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.getPaths;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.getPsiElementWithData;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.getServerNodes;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.isFromRemotePasteEnabled;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.performLocalToRemotePaste;
import static com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd.RemoteMoveProvider.performRemoteToRemotePaste;

/**
 * Each getter returns a fresh provider; the providers keep no state and read everything from the
 * DataContext passed to each call.
 */
public class MoveCopyPasteSupport implements CopyPasteSupport {

  @Override
  public CutProvider getCutProvider() {
    return new MyCutProvider();
  }

  @Override
  public CopyProvider getCopyProvider() {
    return new MyCopyProvider();
  }

  @Override
  public PasteProvider getPasteProvider() {
    return new MyPasteProvider();
  }

  private static class MyCutProvider implements CutProvider {
    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      // Enabled and visible checks for this provider run on a background thread, so they must only
      // read the data context and clipboard.
      return ActionUpdateThread.BGT;
    }

    @Override
    public void performCut(@NotNull DataContext dataContext) {
      final ServerTree serverTree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
      if (serverTree == null) {
        return;
      }

      // Creating the wrapped element reads PSI, so it runs under a read lock; the false second
      // argument to setElements marks the buffer as cut rather than copied.
      ReadAction.run(() -> {
        PsiCopyPasteManager copyPasteManager = PsiCopyPasteManager.getInstance();
        copyPasteManager.setElements(new PsiElement[]{createPsiElementWithData(serverTree, false)}, false);
      });
    }

    @Override
    public boolean isCutEnabled(@NotNull DataContext dataContext) {

      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      // Enabled only when the selection passes checkNotEmpty with the cut flag; visibility is
      // unconditional, so the action is shown but greyed out otherwise.
      return checkNotEmpty(nodes, false);
    }

    @Override
    public boolean isCutVisible(@NotNull DataContext dataContext) {
      return true;
    }
  }

  private static class MyCopyProvider implements CopyProvider {

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }

    @Override
    public void performCopy(@NotNull DataContext dataContext) {

      final ServerTree serverTree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
      if (serverTree == null) {
        return;
      }

      ReadAction.run(() -> {
        PsiCopyPasteManager copyPasteManager = PsiCopyPasteManager.getInstance();
        // Same as cut except setElements gets true, marking the buffer as copied.
        copyPasteManager.setElements(new PsiElement[]{createPsiElementWithData(serverTree, false)}, true);
      });
    }

    @Override
    public boolean isCopyEnabled(@NotNull DataContext dataContext) {

      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      // Passes true to checkNotEmpty, so copy may accept selections that cut rejects.
      return checkNotEmpty(nodes, true);
    }

    @Override
    public boolean isCopyVisible(@NotNull DataContext dataContext) {
      return true;
    }
  }

  private static class MyPasteProvider implements PasteProvider {

    @Override
    public @NotNull ActionUpdateThread getActionUpdateThread() {
      return ActionUpdateThread.BGT;
    }

    @Override
    public void performPaste(@NotNull DataContext dataContext) {
      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      if (nodes == null || nodes.length == 0) {
        return;
      }

      // Only the first selected node is used as the paste target, even when several are selected.
      final ServerTreeNode serverTreeNode = nodes[0];
      final ServerTree serverTree = WebDeploymentDataKeys.SERVER_TREE.getData(dataContext);
      if (serverTree == null) {
        return;
      }

      // The remote buffer is checked first, so if both routes are enabled a remote-to-remote paste
      // wins.
      if (isFromRemotePasteEnabled(dataContext, true)) {
        final boolean[] isCopied = new boolean[1];
        // getPsiElementWithData fills isCopied[0]; the negation is passed on, so a cut buffer and
        // a copied buffer are pasted differently.
        final PsiElement psiElementWithData = getPsiElementWithData(isCopied);
        if (psiElementWithData == null) {
          return;
        }
        performRemoteToRemotePaste(psiElementWithData, serverTreeNode, !isCopied[0], false);
        // reset copied buffer
        CopyPasteManager.getInstance().setContents(new StringSelection(""));
      }
      else if (isFromProjectViewPasteEnabled(dataContext)) {
        final boolean[] isCopied = new boolean[1];
        final PsiCopyPasteManager copyPasteManager = PsiCopyPasteManager.getInstance();
        final PsiElement[] psiElements = copyPasteManager.getElements(isCopied);
        if (psiElements == null || psiElements.length == 0) {
          return;
        }

        // ArrayListSet drops duplicate virtual files while keeping the clipboard order.
        final Collection<VirtualFile> sourceElements = new ArrayListSet<>();
        for (PsiElement element : psiElements) {
          if (!(element instanceof PsiFileSystemItem)) {
            // A single non-file element aborts the whole paste instead of skipping that element.
            return;
          }
          final VirtualFile virtualFile = ((PsiFileSystemItem)element).getVirtualFile();
          if (virtualFile == null || !virtualFile.isValid()) {
            return;
          }
          sourceElements.add(virtualFile);
        }
        // The target tree's project and server are passed along with the files; !isCopied[0]
        // carries the cut-or-copy state of the project clipboard into the upload.
        performLocalToRemotePaste(sourceElements, serverTreeNode, serverTree, serverTree.getProject(), serverTree.getServer(), !isCopied[0]);
      }
    }

    @Override
    public boolean isPastePossible(@NotNull DataContext dataContext) {
      // Possible and enabled share one test, so the paste action is never offered in a state where
      // it would be disabled.
      return isPasteEnabled(dataContext);
    }

    @Override
    public boolean isPasteEnabled(@NotNull DataContext dataContext) {
      return isFromRemotePasteEnabled(dataContext, true) ||
             isFromProjectViewPasteEnabled(dataContext);
    }

    /**
     * Accepts a project-view clipboard only when a deployable is in context, exactly one tree node
     * is selected, and every clipboard element is a valid file-system item backed by the local
     * file system.
     */
    private static boolean isFromProjectViewPasteEnabled(@NotNull DataContext dataContext) {
      final Deployable deployable = WebDeploymentDataKeys.DEPLOYABLE.getData(dataContext);
      if (deployable == null) {
        return false;
      }
      final ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
      if (nodes == null || nodes.length != 1) {
        return false;
      }

      final boolean[] isCopied = new boolean[1];
      final PsiCopyPasteManager copyPasteManager = PsiCopyPasteManager.getInstance();
      final PsiElement[] psiElements = copyPasteManager.getElements(isCopied);
      if (psiElements == null || psiElements.length == 0) {
        return false;
      }

      // Only the first element's project is compared with the target node's project; the rest are
      // assumed to match.
      if (nodes[0].getProject() != psiElements[0].getProject()) {
        return false;
      }

      for (PsiElement element : psiElements) {
        if (!(element instanceof PsiFileSystemItem)) {
          return false;
        }
        final VirtualFile virtualFile = ((PsiFileSystemItem)element).getVirtualFile();
        // Unlike performPaste, this also demands isInLocalFileSystem, so files inside archives or
        // other virtual file systems disable the paste.
        if (virtualFile == null || !virtualFile.isValid() || !virtualFile.isInLocalFileSystem()) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * Registered as a clipboard listener so tree nodes that enter or leave the cut/copy buffer are
   * re-rendered.
   */
  public static class RemoteHostCopyPasteListener implements CopyPasteManager.ContentChangedListener {

    private final JTree myTree;
    private final StructureTreeModel myModel;

    public RemoteHostCopyPasteListener(JTree tree, StructureTreeModel model) {
      myTree = tree;
      myModel = model;
    }

    @Override
    public void contentChanged(Transferable oldTransferable, Transferable newTransferable) {
      // Both the old and the new contents are processed, so nodes that were in the previous buffer
      // are refreshed along with those in the new one.
      updateByTransferable(oldTransferable);
      updateByTransferable(newTransferable);
    }

    private void updateByTransferable(final Transferable t) {
      final PsiElement[] elements = CopyPasteUtil.getElementsInTransferable(t);
      if (elements.length == 0) {
        return;
      }
      // Only the first element is inspected, since cut and copy here always store a single wrapped
      // element.
      final PsiElement fileWithData = elements[0];

      final Collection<WebServerConfig.RemotePath> paths = getPaths(fileWithData);
      if (paths == null || paths.isEmpty()) {
        return;
      }

      // A null result means no matching nodes could be resolved in the tree, so nothing is
      // invalidated.
      final Collection<ServerTreeNode> nodes = getServerNodes(paths, myTree);
      if (nodes == null) {
        return;
      }

      for (ServerTreeNode serverTreeNode : nodes) {
        // The parent is invalidated rather than the node itself, with the structure flag set, so
        // the node's siblings and the node are rebuilt; root-level nodes with no parent are
        // skipped.
        final SimpleNode toUpdate = serverTreeNode.getParent();
        if (toUpdate != null) {
          myModel.invalidate(toUpdate, true);
        }
      }
    }
  }
}
