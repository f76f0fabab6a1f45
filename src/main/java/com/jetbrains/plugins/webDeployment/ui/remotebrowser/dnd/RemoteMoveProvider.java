package com.jetbrains.plugins.webDeployment.ui.remotebrowser.dnd;

import com.intellij.ide.PsiCopyPasteManager;
import com.intellij.ide.dnd.DnDEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTreeNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTree;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Cut, copy, paste and drag-and-drop of remote tree items. Remote items travel through the PSI
 * clipboard and drags as one {@link RemotePathsElement}.
 */
public final class RemoteMoveProvider {
  private RemoteMoveProvider() {
  }

  /**
   * The PSI element standing for remote items of one project in the clipboard or a drag.
   */
  static final class RemotePathsElement implements PsiElement {
    private final @NotNull Project myProject;
    private final @NotNull Collection<WebServerConfig.RemotePath> myPaths;

    RemotePathsElement(@NotNull Project project, @NotNull Collection<WebServerConfig.RemotePath> paths) {
      myProject = project;
      myPaths = paths;
    }

    @Override
    public @NotNull Project getProject() {
      return myProject;
    }
  }

  /** Whether the selection can be copied (isCopy) or cut: not empty, and a cut root cannot move. */
  public static boolean checkNotEmpty(ServerTreeNode @Nullable [] nodes, boolean isCopy) {
    if (nodes == null || nodes.length == 0) return false;
    if (isCopy) return true;
    for (ServerTreeNode node : nodes) {
      if (node.getParent() == null) return false;
    }
    return true;
  }

  public static @NotNull PsiElement createPsiElementWithData(@NotNull ServerTree tree, boolean forDrag) {
    throw new UnsupportedOperationException("not written yet");
  }

  public static @Nullable Collection<WebServerConfig.RemotePath> getPaths(@Nullable PsiElement element) {
    return element instanceof RemotePathsElement ? ((RemotePathsElement)element).myPaths : null;
  }

  /** The remote items in the clipboard; isCopied[0] is set to whether they were copied, not cut. */
  public static @Nullable PsiElement getPsiElementWithData(boolean @NotNull [] isCopied) {
    PsiElement[] elements = PsiCopyPasteManager.getInstance().getElements(isCopied);
    return elements != null && elements.length == 1 && elements[0] instanceof RemotePathsElement ? elements[0] : null;
  }

  /** The tree nodes currently shown for the paths; null when none is. */
  public static @Nullable Collection<ServerTreeNode> getServerNodes(@NotNull Collection<WebServerConfig.RemotePath> paths,
                                                                   @NotNull JTree tree) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** Whether the clipboard holds remote items that can be pasted on the context's selection. */
  public static boolean isFromRemotePasteEnabled(@NotNull DataContext dataContext, boolean checkTarget) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** Uploads local files into the target folder; a move then deletes the local sources. */
  public static void performLocalToRemotePaste(@NotNull Collection<VirtualFile> files, @NotNull ServerTreeNode target,
                                               @NotNull ServerTree tree, @NotNull Project project,
                                               @NotNull Deployable server, boolean move) {
    throw new UnsupportedOperationException("not written yet");
  }

  public static void performRemoteToRemotePaste(@NotNull PsiElement elementWithData, @NotNull ServerTreeNode target,
                                                boolean move, boolean fromDrag) {
    throw new UnsupportedOperationException("not written yet");
  }

  public static void performRemoteToRemotePaste(@NotNull Collection<WebServerConfig.RemotePath> sources,
                                                @NotNull ServerTreeNode target, @NotNull ServerTree tree,
                                                @NotNull Project project, @NotNull Deployable server,
                                                boolean move, boolean fromDrag) {
    throw new UnsupportedOperationException("not written yet");
  }

  public static PsiElement @NotNull [] extractPsiElements(@NotNull DnDEvent event) {
    throw new UnsupportedOperationException("not written yet");
  }

  /** The dragged remote paths; null unless the drag comes from a server tree of this project. */
  public static @Nullable Collection<WebServerConfig.RemotePath> extractRemotePaths(PsiElement @NotNull [] elements,
                                                                                   @NotNull Project project) {
    if (elements.length != 1 || !(elements[0] instanceof RemotePathsElement data)) return null;
    return data.getProject() == project ? data.myPaths : null;
  }

  /** The dragged files; null unless every element is a file or folder. */
  public static @Nullable Collection<VirtualFile> extractVirtualFiles(PsiElement @NotNull [] elements) {
    if (elements.length == 0) return null;
    List<VirtualFile> files = new ArrayList<>(elements.length);
    for (PsiElement element : elements) {
      VirtualFile file = element instanceof PsiFileSystemItem ? ((PsiFileSystemItem)element).getVirtualFile() : null;
      if (file == null) return null;
      files.add(file);
    }
    return files;
  }

  /** False when a source folder would be moved into itself or one of its descendants. */
  public static boolean isRemoteTargetValid(@NotNull Collection<WebServerConfig.RemotePath> sources, @NotNull String targetPath,
                                            boolean caseSensitive) {
    for (WebServerConfig.RemotePath source : sources) {
      if (DeploymentPathUtils.getPathRemainder(source.path, targetPath, caseSensitive) != null) return false;
    }
    return true;
  }

  /** Only valid files of the local file system can be uploaded. */
  public static boolean isValidLocalSource(@NotNull Collection<VirtualFile> files) {
    for (VirtualFile file : files) {
      if (!file.isValid() || !file.isInLocalFileSystem()) return false;
    }
    return !files.isEmpty();
  }
}
