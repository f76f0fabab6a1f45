/*
 * Copies a file between its local and deployed locations; when the destination has changed since
 * the stored base revision, it shows a three-way text merge instead of overwriting. There are
 * three outcomes. A plain superclass copy happens when the destination is missing (after a
 * confirmation if a revision exists) or still matches the revision. With no revision and both
 * sides judged up to date, only a new base revision is recorded. Otherwise the user merges on the
 * UI thread. The server-side-modification flag decides which of source and target is the local
 * file and how paths are shown.
 */
package com.jetbrains.plugins.webDeployment.conflicts;

import com.intellij.CommonBundle;
import com.intellij.diff.DiffManager;
import com.intellij.diff.DiffRequestFactory;
import com.intellij.diff.InvalidDiffRequestException;
import com.intellij.diff.merge.MergeResult;
import com.intellij.diff.merge.TextMergeRequest;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.ThrowableComputable;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Merges files: a copy operation that, when both sides exist and differ, asks the user to resolve
 * the difference in a three-way merge instead of overwriting.
 */
public class MergeTransferOperation extends TransferOperation.Copy {
  private static final Logger LOG = Logger.getInstance(MergeTransferOperation.class);
  /**
   * Number of trailing characters from which getPresentableUrl starts looking for a path separator
   * to cut at.
   */
  private static final int MAX_STRING_LENGTH = 10;

  private final FileObject mySource;
  /**
   * Not final because onLocalMove rewrites it when a folder containing the target is moved; the
   * source stays fixed.
   */
  private FileObject myTarget;
  /**
   * Base revision recorded earlier for this file, or null when none exists; its presence switches
   * execute between the compare-with-revision path and the first-sync up-to-date check.
   */
  private final DeploymentRevisionTracker.Revision myRevision;

  public MergeTransferOperation(@NotNull FileObject source, @NotNull FileObject target, @Nullable DeploymentRevisionTracker.Revision revision) {
    super(source, target);
    mySource = source;
    myTarget = target;
    myRevision = revision;
  }

  @Override
  public @NlsContexts.ProgressText String getProgressText(ExecutionContext context) {
    return WDBundle.message("merging.0", context.isServerSideModification() ? context.getServer().getPresentablePath(myTarget)
                                                                            : DeploymentPathUtils.getLocalPath(myTarget));
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) String getDetailedText(ExecutionContext context) {
    if (context.isServerSideModification()) {
      return WDBundle.message("merging.0.with.1", context.getServer().getPresentablePath(myTarget), DeploymentPathUtils.getLocalPath(mySource));
    }
    else {
      return WDBundle.message("merging.0.with.1", DeploymentPathUtils.getLocalPath(myTarget), context.getServer().getPresentablePath(mySource));
    }
  }

  @Override
  public void execute(ExecutionContext context) throws FileSystemException {
    // A missing destination cannot be merged; targetNotExist either copies or skips it.
    if (!myTarget.exists()) {
      targetNotExist(context);
      return;
    }
    final boolean justLoad;
    try {
      // With a base revision and an unchanged destination nothing would be lost, so the superclass
      // copy overwrites it; failing to read the destination is reported as a local-file error.
      justLoad = myRevision != null && RemoteChangeNotifier.isFileEqualToRevision(myTarget, myRevision, context);
    } catch (IOException e) {
      LOG.warn(e);
      throw new CustomFileSystemException(WDBundle.message("failed.to.load.local.file.0.content", myTarget.getName().getPath()));
    }
    if (justLoad) {
      super.execute(context);
    }
    else {
      // The VirtualFile always refers to the local side (the source when the server is modified,
      // the target otherwise), and it is the file the merge window edits.
      final FileObject localFile = context.isServerSideModification() ? mySource : myTarget;
      final URL url = localFile.getURL();
      final VirtualFile fileByURL = VfsUtil.findFileByURL(url);
      LOG.assertTrue(fileByURL != null, "Failed to find file with url " + url);

      final byte[] targetFileContent = getContent(myTarget, true, context.getProgressIndicator());
      final byte[] sourceFileContent = getContent(mySource, false, context.getProgressIndicator());
      // Cancellation is checked after both reads so no merge is offered for a cancelled transfer.
      context.getProgressIndicator().checkCanceled();

      // Only files without a base revision can be settled without a merge; with a revision but a
      // changed destination the user merges even if both contents happen to be identical.
      if (myRevision == null && isFileUpToDate(context, sourceFileContent, targetFileContent)) {
        createNewRevision(sourceFileContent, mySource, fileByURL, context.getProject(), context.getServer());
        if (context.getProject() != null && !context.getProject().isDefault()) {
          RemoteChangeNotifier.getInstance(context.getProject()).updateNotifications(fileByURL, context.getConfig(), context.getServer());
        }

        LOG.debug("Up-to-date, creating revision: " + fileByURL.getPath());
        context.console(WDBundle.message("equal.content.just.making.revision"), ConsoleViewContentType.NORMAL_OUTPUT);
        context.incCounter("transfer.details.upToDate");
      } else {
        mergeFiles(context, fileByURL, targetFileContent, sourceFileContent);
      }
    }
  }

  /**
   * Blocks the worker thread while the merge request is built and shown on the UI thread. The
   * callback attached in createMergeRequest fills result; anything other than TRUE, including null
   * when no request could be built, is reported and counted as skipped by the user. Notifications
   * are refreshed in both cases for non-default projects.
   */
  private void mergeFiles(@NotNull ExecutionContext context, @NotNull VirtualFile fileByURL, byte @NotNull [] targetFileContent, byte @NotNull [] sourceFileContent) {
    final Ref<Boolean> result = new Ref<>();
    final Project project = context.getProject();
    ApplicationManager.getApplication().invokeAndWait(() -> {
      // Left is always the local content and right the remote one, which is why the source/target
      // choice flips with the modification direction.
      final byte[] leftContent = context.isServerSideModification() ? sourceFileContent : targetFileContent;
      final byte[] rightContent = context.isServerSideModification() ? targetFileContent : sourceFileContent;
      final TextMergeRequest diffData = createMergeRequest(leftContent, rightContent, myRevision, fileByURL, context.getServer(), project, result);
      if (diffData != null) DiffManager.getInstance().showMerge(project, diffData);
    }, ModalityState.nonModal());
    if (Boolean.TRUE == result.get()) {
      String message = WDBundle.message("file.merged", fileByURL.getPath());
      context.console(message, ConsoleViewContentType.NORMAL_OUTPUT);
      LOG.debug("Merged by user: " + fileByURL.getPath());
      context.incCounter("transfer.details.merged");
    } else {
      String message = WDBundle.message("file.merge.skipped", fileByURL.getPath());
      context.console(message, ConsoleViewContentType.NORMAL_OUTPUT);
      LOG.debug("Merge skipped by user: " + fileByURL.getPath());
      context.incCounter("transfer.details.skippedByUser");
    }
    if (project != null && !project.isDefault()) {
      RemoteChangeNotifier.getInstance(project).updateNotifications(fileByURL, context.getConfig(), context.getServer());
    }
  }

  /**
   * Turns read failures into CustomFileSystemException, choosing the local or remote message by
   * isLocal.
   */
  private static byte @NotNull [] getContent(FileObject file, boolean isLocal, ProgressIndicator pi) throws CustomFileSystemException {
    byte[] content;
    try {
      content = FileTransferUtil.getContent(file, pi);
    }
    catch (IOException e) {
      LOG.warn(e);
      throw new CustomFileSystemException(WDBundle.message(isLocal ? "failed.to.load.local.file.0.content"
                                                                   : "failed.to.load.remote.file.0.content",
                                                           file.getName().getPath()));
    }
    return content;
  }

  /**
   * Without a base revision the missing destination is simply copied. With one, the user is asked
   * Yes/No on the UI thread; the Yes button has index 0, so only that answer copies, and any other
   * answer marks the file as skipped.
   */
  private void targetNotExist(ExecutionContext context) throws FileSystemException {
    Ref<Boolean> load = new Ref<>();
    if (load.get() == null && myRevision != null) {
      ApplicationManager.getApplication().invokeAndWait(() -> {
        String message = context.isServerSideModification()
                         ? WDBundle.message("deployed.file.0.was.deleted.and.corresponding.local.file.was.changed.upload.it", context.getServer().getPresentablePath(myTarget))
                         : WDBundle.message("local.file.0.was.deleted.and.corresponding.deployed.file.was.changed.download.it", DeploymentPathUtils.getLocalPath(myTarget));
        String title = context.isServerSideModification() ? WDBundle.message("upload.to.0", context.getServer().getName())
                                                          : WDBundle.message("update.from.0", context.getServer().getName());
        int loadCode = Messages.showDialog(context.getProject(), message, title,
                                           new String[]{CommonBundle.getYesButtonText(), CommonBundle.getNoButtonText()}, 0,
                                           Messages.getQuestionIcon());
        load.set(0 == loadCode);
      }, ModalityState.nonModal());
    }
    if (myRevision == null ||  Boolean.TRUE == load.get()) {
      super.execute(context);
    }
    else {
      String message = WDBundle.message("file.skipped", context.isServerSideModification() ? context.getServer().getPresentablePath(myTarget)
                                                                                                   : DeploymentPathUtils.getLocalPath(myTarget));
      context.console(message, ConsoleViewContentType.NORMAL_OUTPUT);
      context.incCounter("transfer.details.skippedByUser");
    }
  }

  /**
   * In CHECK_TIMESTAMP mode the contents passed in are ignored: the two modification times are
   * compared, with the sum of both file systems' time accuracies passed as the allowed accuracy,
   * and the sizes must also match. Any other mode compares the bytes exactly.
   */
  private boolean isFileUpToDate(ExecutionContext context, byte[] remoteFileContent, byte[] localFileContent) throws FileSystemException {
    if (context.getConfig().getPromptOnRemoteOverwrite() == PublishConfig.PromptOnRemoteOverwrite.CHECK_TIMESTAMP) {
      long currentRemoteTimestamp = mySource.getContent().getLastModifiedTime();
      long currentLocalTimestamp = myTarget.getContent().getLastModifiedTime();
      return areTimestampsEqual(currentLocalTimestamp, currentRemoteTimestamp, mySource.getFileSystem().getLastModTimeAccuracy() + myTarget.getFileSystem().getLastModTimeAccuracy())
             && mySource.getContent().getSize() == myTarget.getContent().getSize();
    }
    else {
      return Arrays.equals(remoteFileContent, localFileContent);
    }
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getErrorMessage(ExecutionContext context, @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String reason) {
    return WDBundle.message("failed.to.merge.file.0.1", DeploymentPathUtils.getLocalPath(myTarget), reason);
  }

  @Override
  public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) throws FileSystemException {
    // Keeps the target pointing at its new location when a folder containing it is moved locally.
    myTarget = updateOnParentMove(myTarget, sourceFrom, sourceTo);
  }

  /**
   * Content larger than MAX_FILE_SIZE gets no base revision, so the next transfer of that file
   * takes the no-revision path again. The revision pairs the remote item's modification time with
   * the given bytes and is keyed by the local path and a clone of the server. I/O failures are
   * only logged.
   */
  private static void createNewRevision(byte[] remoteFileContent,
                                        final FileObject remoteItem,
                                        final VirtualFile localFile,
                                        Project project,
                                        final Deployable server) {
    final DeploymentRevisionTracker incomingChangesState = ProjectDeploymentRevisionTracker.getInstance(project);
    if (remoteFileContent.length <= DeploymentRevisionTrackerBase.MAX_FILE_SIZE) {
      try {
        ThrowableComputable<DeploymentRevisionTracker.Revision, IOException>
          revisionFactory = () -> new DeploymentRevisionTracker.Revision(remoteItem.getContent().getLastModifiedTime(), remoteFileContent);
        incomingChangesState.putBaseRevision(localFile.getPath(), server.clone(), revisionFactory);
      }
      catch (IOException e) {
        LOG.warn("Failed to load content of remote file " + remoteItem.getName().getPath(), e);
      }
    }
    else {
      LOG.warn("File " + localFile.getPath() + "  is larger than " + DeploymentRevisionTrackerBase.MAX_FILE_SIZE + " bytes, its base revision will not be stored");
    }
  }

  private @Nullable TextMergeRequest createMergeRequest(byte @NotNull [] localFileContent,
                                                  byte @NotNull [] remoteContentBytes,
                                                  @Nullable DeploymentRevisionTracker.Revision revision,
                                                  final @NotNull VirtualFile localFile,
                                                  final @NotNull Deployable server,
                                                  @Nullable final Project project,
                                                  final @NotNull Ref<Boolean> successRef) {
    // Without a base revision the local content also serves as the common ancestor, so only the
    // remote side shows changes against it.
    byte[] middleContent = revision == null ? localFileContent : revision.content;

    final String windowTitle = WDBundle.message("title.merge.file.0.1", getPresentableUrl(localFile), server.getName());
    // Titles and contents follow the same order: local, merge result, remote.
    List<String> titles = Arrays.asList(WDBundle.message("local.file"), WDBundle.message("merge.on.upload.result.title"), WDBundle.message("remote.file"));

    List<byte[]> byteContents = Arrays.asList(localFileContent, middleContent, remoteContentBytes);
    // Saves the edited local document first so the file on disk holds the merge result. Any
    // outcome except CANCEL then records a new base revision from the remote bytes and marks
    // success.
    Consumer<MergeResult> callback = result -> {
      Document document = FileDocumentManager.getInstance().getCachedDocument(localFile);
      if (document != null) FileDocumentManager.getInstance().saveDocument(document);

      if (result != MergeResult.CANCEL) {
        createNewRevision(remoteContentBytes, mySource, localFile, project, server);
      }

      successRef.set(result != MergeResult.CANCEL);
    };

    try {
      return DiffRequestFactory.getInstance().createTextMergeRequest(project, localFile, byteContents, windowTitle, titles, callback);
    }
    catch (InvalidDiffRequestException e) {
      // Returning null makes mergeFiles skip the merge window, and the file is then reported as
      // skipped.
      LOG.error(e);
      return null;
    }
  }

  /**
   * Shortens long paths for the window title. Example: "/work/project/src/index.js" has 26
   * characters, so the search starts at 16; the first '/' from there is at 17 and there is no
   * backslash, giving ".../index.js". If no separator lies in the tail, the last separator
   * anywhere is used, which can leave more than ten characters. With no separator at all the path
   * is kept whole, and when both kinds exist the earlier one wins.
   */
  private static String getPresentableUrl(VirtualFile localFile) {
    String presentableUrl = localFile.getPresentableUrl();
    if (presentableUrl.length() > MAX_STRING_LENGTH) {
      int index;
      int beginning = presentableUrl.length() - MAX_STRING_LENGTH;
      int slash = presentableUrl.indexOf('/', beginning);
      if (slash == -1) slash = presentableUrl.lastIndexOf('/');
      int backSlash = presentableUrl.indexOf('\\', beginning);
      if (backSlash == -1) backSlash = presentableUrl.lastIndexOf('\\');
      if (slash != -1 && backSlash != -1) index = Math.min(slash, backSlash);
      else index = Math.max(slash, backSlash);
      if (index != -1) presentableUrl = "..." + presentableUrl.substring(index);
    }
    return presentableUrl;
  }

  @Override
  public String toString() {
    return WDBundle.message("merging.0.with.1", DeploymentPathUtils.getLocalPath(myTarget), mySource.getName().getPath());
  }
}
