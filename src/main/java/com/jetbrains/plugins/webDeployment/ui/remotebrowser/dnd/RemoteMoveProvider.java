package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.ide.dnd.DnDEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.ExtendedNotificationBrowserTask;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.WebDeploymentDataKeys;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTree;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cut, copy, paste and drag-and-drop of remote tree items. Remote items travel through the PSI
 * clipboard and drags as one {@link RemotePathsElement}.
 */
public final class RemoteMoveProvider {
  /**
   * Static helpers only.
   */
  private RemoteMoveProvider() {
  }

  /**
   * The PSI element standing for remote items of one project in the clipboard or a drag.
   */
  static final class RemotePathsElement implements PsiElement {
    private final @NotNull Project myProject;
    // The server the items are on: a paste goes only to a tree of the same server.
    private final @NotNull Deployable myServer;
    private final @NotNull Collection<WebServerConfig.RemotePath> myPaths;

    RemotePathsElement(@NotNull Project project, @NotNull Deployable server, @NotNull Collection<WebServerConfig.RemotePath> paths) {
      myProject = project;
      myServer = server;
      myPaths = paths;
    }

    @Override
    public @NotNull Project getProject() {
      return myProject;
    }
  }

  /** Whether the selection can be copied (isCopy) or cut: not empty, and a cut root cannot move. */
  public static boolean checkNotEmpty(ServerTreeNode @Nullable [] nodes, boolean isCopy) {
    // A null or empty selection can be neither copied nor cut.
    if (nodes == null || nodes.length == 0) return false;
    if (isCopy) return true;
    for (ServerTreeNode node : nodes) {
      // Only the root has no parent.
      if (node.getParent() == null) return false;
    }
    return true;
  }

  /** The tree's selected items, for the clipboard or a drag (both carry the same data). */
  public static @NotNull PsiElement createPsiElementWithData(@NotNull ServerTree tree, boolean forDrag) {
    List<WebServerConfig.RemotePath> paths = new ArrayList<>();
    for (ServerTreeNode node : tree.getSelectedNodes()) paths.add(new WebServerConfig.RemotePath(node.getPath()));
    return new RemotePathsElement(tree.getProject(), tree.getServer(), paths);
  }

  public static @Nullable Collection<WebServerConfig.RemotePath> getPaths(@Nullable PsiElement element) {
    return element instanceof RemotePathsElement ? ((RemotePathsElement)element).myPaths : null;
  }

  /** The remote items in the clipboard; isCopied[0] is set to whether they were copied, not cut. */
  public static @Nullable PsiElement getPsiElementWithData(boolean @NotNull [] isCopied) {
    PsiElement[] elements = PsiCopyPasteManager.getInstance().getElements(isCopied);
    // Only a clipboard holding exactly one element of this type counts. Project files or a mix
    // give null.
    return elements != null && elements.length == 1 && elements[0] instanceof RemotePathsElement ? elements[0] : null;
  }

  /** The tree nodes currently shown for the paths; null when none is. */
  public static @Nullable Collection<ServerTreeNode> getServerNodes(@NotNull Collection<WebServerConfig.RemotePath> paths,
                                                                   @NotNull JTree tree) {
    List<ServerTreeNode> nodes = new ArrayList<>();
    // Only visible rows are scanned, so items inside collapsed folders are not found.
    for (int row = 0; row < tree.getRowCount(); row++) {
      ServerTreeNode node = ServerTree.getServerTreeNode(tree.getPathForRow(row));
      if (node != null && paths.contains(new WebServerConfig.RemotePath(node.getPath()))) nodes.add(node);
    }
    return nodes.isEmpty() ? null : nodes;
  }

  /** Whether the clipboard holds remote items that can be pasted on the context's selection. */
  public static boolean isFromRemotePasteEnabled(@NotNull DataContext dataContext, boolean checkTarget) {
    // The copied flag is not needed here. A paste is offered only to a tree of the server the
    // items came from.
    if (!(getPsiElementWithData(new boolean[1]) instanceof RemotePathsElement data) ||
        !data.myServer.equals(WebDeploymentDataKeys.DEPLOYABLE.getData(dataContext))) {
      return false;
    }
    ServerTreeNode[] nodes = WebDeploymentDataKeys.SERVER_NODES.getData(dataContext);
    // With checkTarget off, only the clipboard and the server are checked. With it on, exactly one
    // node must be selected, and it must not be a source or lie inside one.
    return !checkTarget ||
           nodes != null && nodes.length == 1 && isRemoteTargetValid(data.myPaths, nodes[0].getPath(), data.myServer.isCaseSensitive());
  }

  /** Uploads local files into the target folder; a move then deletes the local sources. */
  public static void performLocalToRemotePaste(@NotNull Collection<VirtualFile> files, @NotNull ServerTreeNode target,
                                               @NotNull ServerTree tree, @NotNull Project project,
                                               @NotNull Deployable server, boolean move) {
    // The count in the message is the number of dragged or pasted top-level items, not of the
    // files below them.
    queue(target, tree, project, server, WDBundle.message("upload.items.sentence", files.size()), (folder, context, result) -> {
      for (VirtualFile file : files) {
        FileObject dest = addCopies(DeploymentPathUtils.getLocalFile(file.getPath()), folder, context, tree, result);
        if (move && dest != null) {
          // The delete is added after this file's copy operations.
          result.add(new TransferOperation() {
            @Override
            public void execute(ExecutionContext context) throws FileSystemException {
              // A failed upload goes on to the next operation: the source is kept unless its copy is there.
              dest.refresh();
              if (!dest.exists()) return;
              try {
                file.delete(RemoteMoveProvider.class);
              }
              catch (IOException e) {
                // execute may throw only FileSystemException, so the IOException is wrapped.
                throw new FileSystemException(e);
              }
            }

            @Override
            public String toString() {
              return file.getPath();
            }
          });
        }
      }
    });
  }

  public static void performRemoteToRemotePaste(@NotNull PsiElement elementWithData, @NotNull ServerTreeNode target,
                                                boolean move, boolean fromDrag) {
    ServerTree tree = target.getTree();
    // elementWithData must be a RemotePathsElement. The server is taken from the target's tree.
    performRemoteToRemotePaste(((RemotePathsElement)elementWithData).myPaths, target, tree, tree.getProject(), tree.getServer(), move,
                               fromDrag);
  }

  public static void performRemoteToRemotePaste(@NotNull Collection<WebServerConfig.RemotePath> sources,
                                                @NotNull ServerTreeNode target, @NotNull ServerTree tree,
                                                @NotNull Project project, @NotNull Deployable server,
                                                boolean move, boolean fromDrag) {
    String sentence = WDBundle.message(move ? "move.items.sentence" : "copy.items.sentence", sources.size());
    queue(target, tree, project, server, sentence, (folder, context, result) -> {
      for (WebServerConfig.RemotePath path : sources) {
        FileObject source = context.getConnection().resolve(path);
        if (!move) {
          addCopies(source, folder, context, tree, result);
          continue;
        }
        FileObject dest = destination(source, folder, context, tree);
        // An item moved into its own folder stays where it is.
        if (dest == null) continue;
        result.add(new TransferOperation() {
          @Override
          public void execute(ExecutionContext context) throws FileSystemException {
            // The whole item, folder or file, moves in one step, and the counter rises once per
            // top-level item.
            source.moveTo(dest);
            context.incCounter("transfer.details.transferred");
          }

          @Override
          public String toString() {
            return source.getName().getPath() + " => " + dest.getName().getPath();
          }
        });
      }
    });
  }

  private interface OperationsBuilder {
    void build(@NotNull FileObject folder, @NotNull ExecutionContext context, @NotNull List<TransferOperation> result)
      throws FileSystemException;
  }

  /** Runs the operations built for the target folder (a file's own folder) on the tree's connection. */
  private static void queue(@NotNull ServerTreeNode target, @NotNull ServerTree tree, @NotNull Project project,
                            @NotNull Deployable server, @NotNull String sentence, @NotNull OperationsBuilder builder) {
    // A file target stands for its folder. A file node is never the root, so its parent exists.
    ServerTreeNode folder = target.isDirectory() ? target : (ServerTreeNode)target.getParent();
    new ExtendedNotificationBrowserTask(project, ConnectionOwnerFactory.createConnectionOwner(project, tree),
                                        PublishConfig.getInstance(project).clone(), server, sentence, false, tree, server.getName(),
                                        DeploymentRevisionTracker.DEAF, true) {
      @Override
      protected RemoteConnection getExistingConnection() {
        // Reuses the tree's open connection instead of opening another.
        return tree.getConnection();
      }

      @Override
      protected @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        List<TransferOperation> result = new ArrayList<>();
        // The target folder is resolved only when the task builds its operations.
        builder.build(folder.getFile(), context, result);
        // No errors or exclusions are reported for these operations.
        return new ResultWithErrors(result, new DeploymentPathUtils.ErrorsAndExclusions());
      }
    }.queue();
  }

  /** The source's place in the folder, selected in the tree when done; null when that is the source itself. */
  private static @Nullable FileObject destination(@NotNull FileObject source, @NotNull FileObject folder,
                                                  @NotNull ExecutionContext context, @NotNull ServerTree tree)
    throws FileSystemException {
    // The item keeps its base name, e.g. /www/a/x.txt into /www/b gives /www/b/x.txt.
    FileObject dest = folder.resolveFile(source.getName().getBaseName());
    // The names are equal when the folder is the source's own parent.
    if (dest.getName().equals(source.getName())) return null;
    // Selection is scheduled while the operations are built, before any of them runs.
    context.scheduleForSelection(tree.getServer().getRemotePath(dest), tree);
    return dest;
  }

  /** Copies the source with everything below it into the folder; returns the copy. */
  private static @Nullable FileObject addCopies(@NotNull FileObject source, @NotNull FileObject folder, @NotNull ExecutionContext context,
                                @NotNull ServerTree tree, @NotNull List<TransferOperation> result) throws FileSystemException {
    FileObject dest = destination(source, folder, context, tree);
    if (dest == null) return null;
    // SELECT_ALL takes the source itself and everything below it. For /www/a, /www/a/c/d.txt has
    // the relative name "c/d.txt" and goes to dest/c/d.txt; the source itself maps to dest.
    for (FileObject file : source.findFiles(Selectors.SELECT_ALL)) {
      // A WebDAV listing names each folder itself too, as a child that does not exist.
      if (file.exists()) result.add(new TransferOperation.Copy(file, dest.resolveFile(source.getName().getRelativeName(file.getName()))));
    }
    return dest;
  }

  /** A drag carries its elements as an array: remote items from a server tree, or project files. */
  public static PsiElement @NotNull [] extractPsiElements(@NotNull DnDEvent event) {
    // Any other attached object gives an empty array.
    return event.getAttachedObject() instanceof PsiElement[] elements ? elements : PsiElement.EMPTY_ARRAY;
  }

  /** The dragged remote paths; null unless the drag comes from a server tree of this project. */
  public static @Nullable Collection<WebServerConfig.RemotePath> extractRemotePaths(PsiElement @NotNull [] elements,
                                                                                   @NotNull Project project) {
    if (elements.length != 1 || !(elements[0] instanceof RemotePathsElement data)) return null;
    // Compared by identity, so a drag from another project's tree gives null.
    return data.getProject() == project ? data.myPaths : null;
  }

  /** The dragged files; null unless every element is a file or folder. */
  public static @Nullable Collection<VirtualFile> extractVirtualFiles(PsiElement @NotNull [] elements) {
    // A non-null result therefore always has at least one file.
    if (elements.length == 0) return null;
    List<VirtualFile> files = new ArrayList<>(elements.length);
    for (PsiElement element : elements) {
      VirtualFile file = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
      // A single element that is not a file rejects the whole drag.
      if (file == null) return null;
      files.add(file);
    }
    return files;
  }

  /** False when a source folder would be moved into itself or one of its descendants. */
  public static boolean isRemoteTargetValid(@NotNull Collection<WebServerConfig.RemotePath> sources, @NotNull String targetPath,
                                            boolean caseSensitive) {
    for (WebServerConfig.RemotePath source : sources) {
      // A non-null remainder means the target is the source itself or lies below it; the server
      // decides case sensitivity.
      if (DeploymentPathUtils.getPathRemainder(source.path, targetPath, caseSensitive) != null) return false;
    }
    return true;
  }

  /** Only valid files of the local file system can be uploaded. */
  public static boolean isValidLocalSource(@NotNull Collection<VirtualFile> files) {
    for (VirtualFile file : files) {
      if (!file.isValid() || !file.isInLocalFileSystem()) return false;
    }
    // An empty collection cannot be uploaded.
    return !files.isEmpty();
  }
}
