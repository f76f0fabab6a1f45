package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.AutoUploadComponent;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTrackerBase;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.FileTransferUtil;
import com.jetbrains.plugins.webDeployment.IgnoreOverwritingStrategy;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.conflicts.MergeTransferOperation;
import com.jetbrains.plugins.webDeployment.ui.remotebrowser.ServerTree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.AsyncPromise;
import org.jetbrains.concurrency.Promise;

/**
 * Helpers shared by the upload, download and compare actions.
 */
public final class PublishActionUtil {
  private PublishActionUtil() {
  }

  /**
   * The selected local files; null when the context has none.
   */
  public static VirtualFile @Nullable [] getVirtualFiles(@NotNull AnActionEvent e) {
    return e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
  }

  /**
   * Lets the user pick one of the servers or groups; the promise is fulfilled with the choice.
   * Without groups, the servers of a group are offered one by one.
   */
  public static @NotNull Promise<WebServerGroupingWrap> chooseServerFromWraps(@NotNull PublishConfig config,
                                                                             @NotNull Collection<WebServerGroupingWrap> wraps,
                                                                             @NotNull AnActionEvent e, @NotNull String title,
                                                                             boolean showGroups) {
    final List<WebServerGroupingWrap> choices = new ArrayList<>();
    final List<String> names = new ArrayList<>();
    for (WebServerGroupingWrap wrap : wraps) {
      // Without groups, each server of a group is offered as its own single-server choice.
      if (showGroups || wrap.isSingleServer()) choices.add(wrap);
      else for (WebServerConfig server : wrap.getServers()) choices.add(WebServerGroupingWrap.wrap(server));
    }
    choices.forEach(wrap -> names.add(wrap.getName()));
    final AsyncPromise<WebServerGroupingWrap> promise = new AsyncPromise<>();
    // The default is preselected. indexOf returns -1 when the default is not listed, and Math.max
    // turns that into the first button.
    final int choice = Messages.showDialog(e.getProject(), title, title, names.toArray(new String[0]),
                                          Math.max(0, names.indexOf(config.getDefaultServerOrGroupName())), Messages.getQuestionIcon());
    // A closed dialog returns -1, and the promise is then never resolved.
    if (choice >= 0 && choice < choices.size()) promise.setResult(choices.get(choice));
    return promise;
  }

  /**
   * Whether the local path has a mapping on the server; with ignoreExcluded, excluded paths have none.
   */
  public static boolean checkMapping(@NotNull PublishConfig config, @NotNull WebServerConfig server, @NotNull String localPath,
                                     boolean ignoreExcluded) {
    return config.getNearestMappingForLocal(localPath, false, true, false, server, ignoreExcluded).getFirst() != null;
  }

  /**
   * The local paths an upload or download action works on: the changed files, the selected roots, or
   * the local counterparts of the selected remote items (the mapped roots below an unmapped folder).
   */
  static @NotNull Collection<String> getLocalPaths(@NotNull PublishConfig config, @NotNull Deployable server, Change[] changes,
                                                   FileObject[] remoteItems, Collection<VirtualFile> roots) {
    // LinkedHashSet keeps the first-seen order and drops duplicates, such as one file named by two
    // changes.
    final Collection<String> result = new LinkedHashSet<>();
    // Only the first non-null source is used: changes, then roots, then remote items.
    if (changes != null) {
      for (Change change : changes) {
        // The after revision is preferred. A deleted file has only its before revision, and a
        // change with neither is skipped.
        final ContentRevision revision = change.getAfterRevision() != null ? change.getAfterRevision() : change.getBeforeRevision();
        if (revision != null) result.add(revision.getFile().getPath());
      }
    }
    else if (roots != null) {
      roots.forEach(root -> result.add(root.getPath()));
    }
    else if (remoteItems != null) {
      for (FileObject item : remoteItems) {
        // A mapped remote item gives its own local path. An unmapped folder gives the local roots
        // of the mappings below it.
        final String local = config.getNearestMappingDeploy2Local(item, false, server).getSecond();
        if (local != null) result.add(local);
        else config.getChildMappingsDeploy2Local(item, server).getFirst().forEach(mapping -> result.add(mapping.getLocalPath()));
      }
    }
    return result;
  }

  /**
   * Uploads the local files and folders to the server, or downloads them from it, through the
   * server's mappings, skipping excluded paths. The entry for code that transfers files.
   */
  public static void transfer(@NotNull Project project, @NotNull Deployable server, @NotNull Collection<String> localPaths,
                              boolean upload) {
    // Queued as a background task; this call returns before the transfer runs.
    createTransferTask(project, server, localPaths, upload).queue();
  }

  /** The task of {@link #transfer}, for callers that run it on their own thread. */
  public static @NotNull TransferTask.ListBased createTransferTask(@NotNull Project project, @NotNull Deployable server,
                                                                   @NotNull Collection<String> localPaths, boolean upload) {
    return new LoadTask(project, server, localPaths, upload, null);
  }

  /**
   * Uploads or downloads local paths. It is also its own default overwrite strategy.
   */
  static final class LoadTask extends TransferTask.ListBased implements IgnoreOverwritingStrategy {
    private final Collection<String> myLocalPaths;
    private final boolean myUpload;
    private final WebServerConfig myServerConfig;
    private final @NotNull IgnoreOverwritingStrategy myStrategy;
    // Operations after which the base revision is recorded: {local file, remote file}.
    private final Map<TransferOperation, FileObject[]> myTracked = new IdentityHashMap<>();
    // The remote tree an upload was started at: the uploaded items are selected there when done.
    @Nullable ServerTree myTree;

    /**
     * @param strategy null for the options' rules (this task's own decisions)
     */
    LoadTask(@NotNull Project project, @NotNull Deployable server, @NotNull Collection<String> localPaths, boolean upload,
             @Nullable IgnoreOverwritingStrategy strategy) {
      super(project, ConnectionOwnerFactory.createConnectionOwner(project, null), PublishConfig.getInstance(project), server,
            WDBundle.message(upload ? "upload.to.0" : "download.from.0", server.getName()),
            ProjectDeploymentRevisionTracker.getInstance(project));
      myLocalPaths = localPaths;
      myUpload = upload;
      // Computed once, so every path in this task maps against the same server config.
      myServerConfig = server.computeWebServerConfig();
      // A null strategy means this task's own rules apply.
      myStrategy = strategy == null ? this : strategy;
    }

    /**
     * The options' rules: when they ask to check remote overwrites, an existing target is merged
     * (MergeTransferOperation asks when both sides changed since the base revision), else it is
     * overwritten. Null leaves the remote decision to those rules.
     */
    @Override
    public boolean ignoreLocalOverwriting(@NotNull FileObject target) {
      // For downloads, true makes collect build a merge and false a plain copy.
      return myConfig.getPromptOnRemoteOverwrite() != PublishConfig.PromptOnRemoteOverwrite.NEVER;
    }

    @Override
    public @Nullable Boolean ignoreRemoteOverwriting(@NotNull FileObject target) {
      // Under NEVER, FALSE makes an upload a plain copy. Otherwise null makes it careful, because
      // only FALSE turns careful off, and a merge is built.
      return myConfig.getPromptOnRemoteOverwrite() == PublishConfig.PromptOnRemoteOverwrite.NEVER ? Boolean.FALSE : null;
    }

    @Override
    protected void afterExecute(@NotNull TransferOperation operation, @NotNull ExecutionContext context) throws FileSystemException {
      // The array is always {local, remote}.
      final FileObject[] files = myTracked.get(operation);
      // A skipped merge leaves the sides different (or one missing): then the old base stays.
      if (files == null || !files[0].exists() || !files[1].exists()) return;
      try {
        // The size limit is checked on the remote content, before the local file is read. Larger
        // files get no base revision.
        final byte[] remote = FileTransferUtil.getContent(files[1], context.getProgressIndicator());
        if (remote.length <= DeploymentRevisionTrackerBase.MAX_FILE_SIZE &&
            Arrays.equals(remote, FileTransferUtil.getContent(files[0], context.getProgressIndicator()))) {
          // A base is recorded only when both sides ended up with equal content.
          myRevisionTracker.putBaseRevision(DeploymentPathUtils.getLocalPath(files[0]), myServer,
                                            () -> new DeploymentRevisionTracker.Revision(files[1].getContent().getLastModifiedTime(), remote));
        }
      }
      catch (IOException e) {
        // Wrapping the error as a FileSystemException lets run count it as this operation's
        // failure instead of failing the whole task.
        throw e instanceof FileSystemException fse ? fse : new FileSystemException(e);
      }
    }

    @Override
    protected boolean isServerSideModification() {
      return myUpload;
    }

    @Override
    public void run(@NotNull ProgressIndicator indicator) {
      // Uploads write nothing locally, so nothing is muted.
      if (myUpload) {
        super.run(indicator);
        return;
      }
      // What a download writes is muted, so auto-upload does not send it back.
      final AutoUploadComponent autoUpload = AutoUploadComponent.getInstance(myProject);
      // Muting happens before the transfer, and the finally block unmutes even on cancel or
      // failure.
      final AutoUploadComponent.MuteLock lock = autoUpload.mutePaths(myLocalPaths);
      try {
        super.run(indicator);
      }
      finally {
        autoUpload.unmutePaths(lock);
      }
    }

    @Override
    protected @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
      final DeploymentPathUtils.ErrorsAndExclusions errors = new DeploymentPathUtils.ErrorsAndExclusions();
      final List<TransferOperation> operations = new ArrayList<>();
      for (String path : myLocalPaths) {
        final DeploymentPathMapping mapping = myConfig.getNearestMappingForLocal(path, false, true, false, myServerConfig).getFirst();
        // An unmapped top-level path is reported as an error and counted as failed. The other
        // paths still run.
        if (mapping == null) {
          errors.getErrors().add(WDBundle.message("transfer.no.mapping.0", path));
          continue;
        }
        // Only uploads schedule a selection. myTree may be null.
        if (myUpload) context.scheduleForSelection(mapping.mapToDeployPath(path, myServerConfig), myTree);
        // The source is the local file for an upload and the mapped remote item for a download.
        collect(myUpload ? DeploymentPathUtils.getLocalFile(path)
                         : context.getConnection().resolve(mapping.mapToDeployPath(path, myServerConfig)),
                context, operations, errors);
      }
      return new ResultWithErrors(operations, errors);
    }

    /** Adds the operations for the source item and everything below it that is not excluded. */
    private void collect(@NotNull FileObject source, @NotNull ExecutionContext context, @NotNull List<TransferOperation> operations,
                         @NotNull DeploymentPathUtils.ErrorsAndExclusions errors) throws FileSystemException {
      final String localPath;
      final WebServerConfig.RemotePath remotePath;
      // An upload derives the remote path from the local mapping. A download derives the local
      // path from the remote item.
      if (myUpload) {
        localPath = DeploymentPathUtils.getLocalPath(source);
        final DeploymentPathMapping mapping = myConfig.getNearestMappingForLocal(localPath, false, true, false, myServerConfig).getFirst();
        remotePath = mapping == null ? null : mapping.mapToDeployPath(localPath, myServerConfig);
      }
      else {
        remotePath = myServer.getRemotePath(source);
        localPath = myConfig.getNearestMappingDeploy2Local(source, false, myServer).getSecond();
      }
      // An unmapped item below a top-level path is skipped silently, without an error.
      if (remotePath == null || localPath == null) return;
      // An excluded folder prunes its whole subtree, because this return comes before the
      // recursion.
      for (ExcludedPath excluded : myConfig.getExcludedPaths(myServerConfig.getId())) {
        if (excluded.isLocal() ? excluded.isParentForLocalPath(localPath) : excluded.isParentForRemotePath(remotePath, myServerConfig)) {
          errors.getExclusions().add(localPath);
          return;
        }
      }
      // Existence is checked after exclusion, so a missing excluded item counts as an exclusion,
      // not an error.
      if (!source.exists()) {
        errors.getErrors().add(WDBundle.message("transfer.not.found.0", myServer.getPresentablePath(source)));
        return;
      }
      final FileObject target = myUpload ? context.getConnection().resolve(remotePath) : DeploymentPathUtils.getLocalFile(localPath);
      if (source.isFolder()) {
        // The folder's operation is added before its children's, so in list order it runs first.
        operations.add(new TransferOperation.Copy(source, target));
        // A WebDAV listing names the folder itself too, as a child that does not exist.
        for (FileObject child : source.getChildren()) if (child.exists()) collect(child, context, operations, errors);
        return;
      }
      // For example, uploading under NEVER gives FALSE, so careful is false and the file is
      // copied.
      final boolean careful = myUpload ? !Boolean.FALSE.equals(myStrategy.ignoreRemoteOverwriting(target)) : myStrategy.ignoreLocalOverwriting(target);
      final TransferOperation operation = careful
                                          ? new MergeTransferOperation(source, target, myRevisionTracker.getBaseRevision(localPath, myServer))
                                          : new TransferOperation.Copy(source, target);
      // Base revisions are kept only while the options check remote overwrites, as merges need them.
      if (myConfig.getPromptOnRemoteOverwrite() != PublishConfig.PromptOnRemoteOverwrite.NEVER) {
        // Upload and download both store the local file first and the remote file second, as
        // afterExecute expects.
        myTracked.put(operation, myUpload ? new FileObject[]{source, target} : new FileObject[]{target, source});
      }
      operations.add(operation);
    }
  }
}
