/*
 * Watches a project's virtual file system events, wraps each one in an event object and sends it
 * to one AutoUploader per configured server. In always mode, events go into a concurrent queue
 * that a sequential background executor drains. In save-all mode they build up in a list until
 * uploadAllChangesOnSaveAllAction moves them into that queue. Each drain run keeps a set of paths
 * it has already uploaded, so repeated events for one path upload once, and renames, moves and
 * deletes prune that set. Mute and unmute requests travel through the same queue, so they take
 * effect in order with file events.
 */
package com.jetbrains.plugins.webDeployment.autoupload;

import com.intellij.application.Topics;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ex.AnActionListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.util.concurrency.SequentialTaskExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.webDeployment.AutoUploadComponent;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Removes itself from the LocalFileSystem listeners on dispose, and also clears both event stores
 * and stops every uploader.
 */
@ApiStatus.Internal
public class AutoUploadAsyncFileListener implements VirtualFileListener, Disposable {
  private static final Logger LOG = Logger.getInstance(AutoUploadAsyncFileListener.class);
  private final @NotNull Project myProject;
  /**
   * Replaced only inside setConfigs while holding the myUploaders monitor; the file events read
   * the project's PublishConfig instance instead.
   */
  private PublishConfig myPublishConfig;
  /**
   * Volatile because queued events read it on the executor thread when they are applied, not when
   * they are queued, while setConfigs may change it from another thread.
   */
  private volatile boolean myUploadExternalChanges;
  /**
   * Synchronized list whose monitor also guards the config swap in setConfigs; every iteration in
   * this class runs inside synchronized (myUploaders), as iterating a synchronized list requires.
   */
  private final List<AutoUploader> myUploaders;
  /**
   * Seeded from the handler passed to the constructor; after that it changes only when Mute and
   * Unmute events are applied.
   */
  private final AutoUploadComponent.MuteHandler myMuteHandler = new AutoUploadComponent.MuteHandler();

  /**
   * Decides in fileEventAndProcess whether an event is queued for processing now or held for the
   * save-all action.
   */
  private @NotNull volatile UploadStatus myUploadStatus;
  /**
   * Null while no action listener is subscribed; disposing it ends the subscription.
   */
  private volatile Disposable myActionListenerDisposable;
  /**
   * Set first in dispose, so that removeUploadedEvent tolerates a queue that dispose has emptied
   * under a running drain.
   */
  private volatile boolean myIsDisposed = false;

  /**
   * Producers add from caller threads and the executor consumes; the head event stays queued until
   * its apply finishes, so an empty queue means nothing is pending or in flight.
   */
  private final Queue<@NotNull AutoUploadEvent> myEventsToProcess = new ConcurrentLinkedQueue<>();
  /**
   * Plain list of deferred events, drained only by uploadAllChangesOnSaveAllAction or cleared by
   * dispose.
   */
  private final List<@NotNull AutoUploadEvent> myEventsWaitingForSaveAll = new ArrayList<>();

  /**
   * Runs submitted tasks one at a time in submission order, so two drain loops never apply events
   * concurrently.
   */
  private final ExecutorService myExecutorService;

  /**
   * Builds one AutoUploader for each server, all sharing the given publish config.
   */
  public AutoUploadAsyncFileListener(@NotNull Project project,
                                     PublishConfig publishConfig,
                                     List<WebServerConfig> servers,
                                     @Nullable AutoUploadComponent.MuteHandler muteHandler) {
    this(project, publishConfig, muteHandler,
         ContainerUtil.map(servers, server -> new AutoUploader(project, publishConfig, server)));
  }

  /**
   * Copies the given uploaders into a new synchronized list, so later changes to the caller's list
   * have no effect here.
   */
  protected AutoUploadAsyncFileListener(@NotNull Project project,
                                        PublishConfig publishConfig,
                                        @Nullable AutoUploadComponent.MuteHandler muteHandler, List<AutoUploader> uploaders) {
    myProject = project;
    myPublishConfig = publishConfig;
    myUploadExternalChanges = myPublishConfig.isAutoUploadExternalChanges();
    myUploaders = Collections.synchronizedList(new ArrayList<>(uploaders));
    myUploadStatus = getUploadStatus(myPublishConfig);
    myMuteHandler.load(muteHandler);
    myExecutorService = SequentialTaskExecutor.createSequentialApplicationPoolExecutor("Auto Upload Events Handler");
  }

  /**
   * ALWAYS maps to UPLOAD_ALWAYS and every other state to UPLOAD_ON_SAVE_ALL; NEVER is not
   * expected here, and assertTrue reports it while the method still returns UPLOAD_ON_SAVE_ALL.
   */
  private static @NotNull UploadStatus getUploadStatus(@NotNull PublishConfig config) {
    PublishConfig.AutoUploadState state = config.getAutoUploadState();
    if (state == PublishConfig.AutoUploadState.ALWAYS) {
      return UploadStatus.UPLOAD_ALWAYS;
    }
    LOG.assertTrue(state != PublishConfig.AutoUploadState.NEVER);
    return UploadStatus.UPLOAD_ON_SAVE_ALL;
  }

  /**
   * Takes the list monitor for the iteration; the monitor is reentrant, so the call from
   * setConfigs, which already holds it, does not block.
   */
  private void stopUploaders() {
    synchronized (myUploaders) {
      for (AutoUploader uploader : myUploaders) {
        uploader.stopUpload();
      }
    }
  }

  /**
   * Reconciles uploaders with the new server list. For example, with uploaders for A and B and new
   * servers B and C, A's uploader is dropped, B's is kept and gets the new config, and C gets a
   * new uploader. It also stores a clone of publishConfig as this listener's own config.
   */
  public void setConfigs(PublishConfig publishConfig, List<WebServerConfig> defaultServers) {
    final UploadStatus oldUploadStatus;
    synchronized (myUploaders) {
      // Read inside the lock so the comparison after the block uses the status that was in effect
      // just before the swap.
      oldUploadStatus = myUploadStatus;
      // Every uploader is stopped before the swap, including the ones that are kept.
      stopUploaders();

      myPublishConfig = publishConfig.clone();
      myUploadExternalChanges = myPublishConfig.isAutoUploadExternalChanges();
      myUploadStatus = getUploadStatus(myPublishConfig);

      // Works on a copy so the caller's list is untouched; whatever is left after the loop has no
      // uploader yet.
      ArrayList<WebServerConfig> newServers = new ArrayList<>(defaultServers);

      for (Iterator<AutoUploader> iterator = myUploaders.iterator(); iterator.hasNext(); ) {
        AutoUploader next = iterator.next();
        // List.remove matches with equals and removes a single occurrence, so a server listed
        // twice in defaultServers gets an extra uploader.
        if (!newServers.remove(next.getServer())) {
          iterator.remove();
        }
        else {
          next.setConfig(publishConfig);
        }
      }
      for (WebServerConfig server : newServers) {
        myUploaders.add(new AutoUploader(myProject, publishConfig, server));
      }
    }
    // Switching from save-all to always flushes the deferred events so they are not left waiting;
    // that call asserts the write-intent lock, so callers in this case must hold it.
    if (myUploadStatus == UploadStatus.UPLOAD_ALWAYS && oldUploadStatus == UploadStatus.UPLOAD_ON_SAVE_ALL) {
      uploadAllChangesOnSaveAllAction();
    }
  }

  @Override
  public void contentsChanged(@NotNull VirtualFileEvent event) {
    contentsChanged(event.isFromSave(), event.getFile().isDirectory(), event.getFile().getPath());
  }

  @VisibleForTesting
  public void contentsChanged(boolean isFromSave, boolean isDirectory, @NotNull String path) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Contents changed event for " + path);
    }
    fileEventAndProcess(new ContentsChangedEvent(isFromSave, isDirectory, path));
  }

  @Override
  public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
    // Only name changes, that is renames within the same parent, are handled; all other properties
    // are ignored.
    if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) return;
    VirtualFile parent = event.getParent();
    String parentPath = parent == null ? null : parent.getPath();
    Object oldValue = event.getOldValue();
    Object newValue = event.getNewValue();
    // Drops the event when there is no parent, when either value is not a String, or when the name
    // did not change.
    if (parentPath == null || !(oldValue instanceof String) || !(newValue instanceof String) || newValue.equals(oldValue)) {
      return;
    }
    propertyChanged(event.isFromRefresh(), event.getFile().isDirectory(), parentPath, (String)oldValue, (String)newValue);
  }

  public void propertyChanged(
    boolean fromRefresh, boolean isDirectory,
    @NotNull String parentPath,
    @NotNull String oldValue,
    @NotNull String newValue
  ) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Property changed event for " + parentPath + "/" + newValue);
    }

    fileEventAndProcess(new PropertyChangedEvent(fromRefresh, isDirectory, parentPath, oldValue, newValue));
  }

  @Override
  public void fileCreated(@NotNull VirtualFileEvent event) {
    fileCreated(event.isFromRefresh(), event.getFile().isDirectory(), event.getFile().getPath());
  }

  @VisibleForTesting
  public void fileCreated(boolean fromRefresh, boolean isDirectory, @NotNull String path) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("File created event for " + path);
    }
    fileEventAndProcess(new FileCreatedEvent(fromRefresh, isDirectory, path));
  }

  @Override
  public void fileDeleted(@NotNull VirtualFileEvent event) {
    fileDeleted(event.isFromRefresh(), event.getFile().isDirectory(), event.getFile().getPath());
  }

  @VisibleForTesting
  public void fileDeleted(boolean fromRefresh, boolean isDirectory, @NotNull String path) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("File deleted event for " + path);
    }
    fileEventAndProcess(new FileDeletedEvent(fromRefresh, isDirectory, path));
  }

  @Override
  public void fileMoved(@NotNull VirtualFileMoveEvent event) {
    // Passes the file name together with both parent paths; FileMovedEvent rebuilds the old and
    // new paths from them.
    fileMoved(event.isFromRefresh(), event.getFile().isDirectory(),
              event.getFileName(), event.getOldParent().getPath(), event.getNewParent().getPath());
  }

  @VisibleForTesting
  public void fileMoved(
    boolean fromRefresh, boolean isDirectory,
    String fileName,
    String oldParentPath,
    String newParentPath
  ) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("File moved event for " + newParentPath);
    }
    fileEventAndProcess(new FileMovedEvent(fromRefresh, isDirectory, fileName, oldParentPath, newParentPath));
  }

  @Override
  public void fileCopied(@NotNull VirtualFileCopyEvent event) {
    fileCopied(event.isFromRefresh(), event.getFile().isDirectory(), event.getFile().getPath());
  }

  @VisibleForTesting
  public void fileCopied(boolean fromRefresh, boolean isDirectory, @NotNull String path) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("File copied event for " + path);
    }
    fileEventAndProcess(new FileCopiedEvent(fromRefresh, isDirectory, path));
  }


  // Events are applied one after another on a sequential pooled background executor
  protected void fileEventAndProcess(AutoUploadEvent event) {
    switch (myUploadStatus) {
      case UPLOAD_ALWAYS:
        myEventsToProcess.add(event);
        ensureEventsAreProcessed();
        break;
      case UPLOAD_ON_SAVE_ALL:
        myEventsWaitingForSaveAll.add(event);
        break;
      default:
        break;
    }
  }

  /**
   * Each call submits one drain task. A later task can find the queue already emptied by an
   * earlier one and exit at once. justUploadedFiles lives only for one task, so deduplication
   * covers just the events that task drains: two content changes for /a drained together upload /a
   * once.
   */
  private void ensureEventsAreProcessed() {
    myExecutorService.execute(() -> {
      Set<String> justUploadedFiles = new HashSet<>();
      AutoUploadEvent currentEvent;

      // Uses peek instead of poll, so the event being applied still counts as pending in
      // allChangedFilesAreUploaded.
      while ((currentEvent = myEventsToProcess.peek()) != null) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Applying " + currentEvent);
        }
        try {
          currentEvent.apply(justUploadedFiles);
        }
        finally {
          // Removal in finally keeps a failing event from staying at the head; the exception still
          // ends this task, and the remaining events wait for the next submission.
          removeUploadedEvent();
        }
      }
    });
  }

  /**
   * dispose may clear the queue while a drain is applying its head event, so remove can find it
   * empty; that is tolerated only after dispose.
   */
  private void removeUploadedEvent() {
    try {
      myEventsToProcess.remove();
    }
    catch (NoSuchElementException e) {
      if (!myIsDisposed) {
        throw e;
      }
    }
  }

  /**
   * Queued like file events, so the mute applies after earlier events and before later ones; in
   * save-all mode it waits for the save-all action.
   */
  public void mutePaths(@NotNull MuteFilter filter, @NotNull AutoUploadComponent.MuteLock lock) {
    MuteEvent event = new MuteEvent(lock, filter);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Added mute event " + event);
    }
    fileEventAndProcess(event);
  }

  public void unmutePaths(@NotNull AutoUploadComponent.MuteLock lock) {
    UnmuteEvent event = new UnmuteEvent(lock);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Added unmute event " + event);
    }
    fileEventAndProcess(event);
  }

  /**
   * Subscribes at most once while a disposable is stored; the new disposable is the subscription's
   * parent, so disposing it detaches the listener.
   */
  public void registerActionListener() {
    Disposable disposable = myActionListenerDisposable;
    if (disposable == null) {
      disposable = Disposer.newDisposable();
      myActionListenerDisposable = disposable;
      Topics.subscribe(AnActionListener.TOPIC, disposable, new AutoUploadSaveActionsListener(myProject, this));
    }
  }

  /**
   * Clears the field before disposing, so a later registerActionListener creates a fresh
   * subscription.
   */
  public void unregisterActionListener() {
    Disposable disposable = myActionListenerDisposable;
    if (disposable != null) {
      myActionListenerDisposable = null;
      Disposer.dispose(disposable);
    }
  }

  public boolean isUploadOnSaveAll() {
    return myUploadStatus == UploadStatus.UPLOAD_ON_SAVE_ALL;
  }

  /**
   * Requires the write-intent lock. Moves the deferred events to the queue in their original
   * order, then schedules a drain.
   */
  public void uploadAllChangesOnSaveAllAction() {
    ApplicationManager.getApplication().assertWriteIntentLockAcquired();
    myEventsToProcess.addAll(myEventsWaitingForSaveAll);
    myEventsWaitingForSaveAll.clear();
    ensureEventsAreProcessed();
  }

  /**
   * Applies a creation immediately on the caller thread, outside the queue. fromRefresh is false,
   * so the external-changes setting cannot skip it; the mute filter still applies, and the null
   * set turns off deduplication.
   */
  public void uploadFile(@NotNull VirtualFile target) {
    new FileCreatedEvent(false, target.isDirectory(), target.getPath()).apply(null);
  }

  /**
   * Returns false while any event is queued or being applied, and also false when no uploader has
   * the given server id.
   */
  public boolean allChangedFilesAreUploaded(@NotNull String serverId) {
    if (!myEventsToProcess.isEmpty()) {
      return false;
    }
    synchronized (myUploaders) {
      AutoUploader autoUploader = ContainerUtil.find(myUploaders, uploader -> serverId.equals(uploader.getServer().getId()));
      return autoUploader != null && autoUploader.isNotUploading();
    }
  }

  /**
   * The flag is set before the queue is cleared, so a drain that is running when clear happens
   * does not throw from removeUploadedEvent.
   */
  @Override
  public void dispose() {
    myIsDisposed = true;
    LocalFileSystem.getInstance().removeVirtualFileListener(this);
    unregisterActionListener();
    myEventsWaitingForSaveAll.clear();
    myEventsToProcess.clear();
    stopUploaders();
  }

  /**
   * Runs the action only if the path is not yet recorded, then records it. A null set runs every
   * action and records nothing. If the action throws, the path stays unrecorded, so a later event
   * for it runs again.
   */
  static void withPathsOfUploadedFiles(
    @Nullable Set<String> pathsOfUploadedFiles,
    @NotNull String path,
    @NotNull Runnable action
  ) {
    if (pathsOfUploadedFiles != null && pathsOfUploadedFiles.contains(path)) {
      return;
    }
    action.run();
    if (pathsOfUploadedFiles != null) {
      pathsOfUploadedFiles.add(path);
    }
  }

  private enum UploadStatus {
    UPLOAD_ALWAYS,
    UPLOAD_ON_SAVE_ALL
  }

  /**
   * Receives the drain task's shared set of uploaded paths, or null when called outside a drain,
   * as from uploadFile.
   */
  protected interface AutoUploadEvent {
    void apply(@Nullable Set<String> pathsOfUploadedFiles);
  }

  /**
   * Changes the mute state only when the event is applied, which keeps it ordered with the file
   * events around it.
   */
  private final class MuteEvent implements AutoUploadEvent {
    private final AutoUploadComponent.MuteLock myLock;
    private final MuteFilter myFilter;

    private MuteEvent(AutoUploadComponent.MuteLock lock, MuteFilter filter) {
      myLock = lock;
      myFilter = filter;
    }

    @Override
    public void apply(@Nullable Set<String> pathsOfUploadedFiles) {
      myMuteHandler.mutePaths(myFilter, myLock);
    }

    @Override
    public @NonNls String toString() {
      return "MuteEvent{" + "myLock=" + myLock + ", \n" + "myFilter=" + myFilter + '}';
    }
  }

  private final class UnmuteEvent implements AutoUploadEvent {
    private final AutoUploadComponent.MuteLock myLock;

    private UnmuteEvent(AutoUploadComponent.MuteLock lock) {
      myLock = lock;
    }

    @Override
    public void apply(@Nullable Set<String> pathsOfUploadedFiles) {
      myMuteHandler.unmutePaths(myLock);
    }

    @Override
    public @NonNls String toString() {
      return "UnmuteEvent{" + "myLock=" + myLock + '}';
    }
  }

  /**
   * Skips refresh-originated events unless external changes are enabled; the flag is read when the
   * event is applied, not when it was queued.
   */
  private abstract class AutoUploadFileEvent implements AutoUploadEvent {
    protected final boolean isFromRefresh;
    protected final boolean isDirectory;

    protected AutoUploadFileEvent(boolean fromRefresh, boolean isDirectory) {
      isFromRefresh = fromRefresh;
      this.isDirectory = isDirectory;
    }

    @Override
    public void apply(@Nullable Set<String> pathsOfUploadedFiles) {
      if (!myUploadExternalChanges && isFromRefresh) return;
      doApply(pathsOfUploadedFiles);
    }

    protected abstract void doApply(@Nullable Set<String> pathsOfUploadedFiles);
  }

  /**
   * Overrides apply entirely, so the base refresh check and doApply are not used. Any change not
   * marked as from a save counts as external.
   */
  private final class ContentsChangedEvent extends AutoUploadFileEvent {
    private final boolean isFromSave;
    private final String myPath;

    private ContentsChangedEvent(boolean fromSave, boolean isDirectory, String path) {
      super(!fromSave, isDirectory);
      isFromSave = fromSave;
      myPath = path;
    }

    @Override
    public void apply(@Nullable Set<String> pathsOfUploadedFiles) {
      // Changes not made by a save upload only when external changes are enabled.
      if (!myUploadExternalChanges && !isFromSave) {
        return;
      }
      if (myMuteHandler.isMuted(myPath)) return;
      withPathsOfUploadedFiles(pathsOfUploadedFiles, myPath, () -> {
        // Checked inside the action, so it runs only for a path not already recorded in this
        // drain.
        LOG.assertTrue(!isDirectory, "Contents changed fired for a directory " + myPath);
        synchronized (myUploaders) {
          for (AutoUploader uploader : myUploaders) {
            uploader.onFileModified(myPath);
          }
        }
      });
    }

    /**
     * Left empty because apply is overridden and never calls it.
     */
    @Override
    protected void doApply(@Nullable Set<String> pathsOfUploadedFiles) {
    }

    @Override
    public @NonNls String toString() {
      return "ContentsChangedEvent{" +
             myPath +
             '}';
    }
  }

  /**
   * Handles a rename within one parent; sourceMuted and targetMuted refer to the old and new
   * names.
   */
  private class PropertyChangedEvent extends AutoUploadFileEvent {
    private final String myParentPath;
    private final String myOldValue;
    private final String myNewValue;

    PropertyChangedEvent(
      boolean fromRefresh, boolean isDirectory,
      @NotNull String parentPath,
      @NotNull String oldValue,
      @NotNull String newValue
    ) {
      super(fromRefresh, isDirectory);
      myParentPath = parentPath;
      myOldValue = oldValue;
      myNewValue = newValue;
    }

    @Override
    protected void doApply(@Nullable Set<String> pathsOfUploadedFiles) {
      boolean sourceMuted = myMuteHandler.isMuted(myParentPath, myOldValue);
      boolean targetMuted = myMuteHandler.isMuted(myParentPath, myNewValue);
      if (sourceMuted && targetMuted) {
        return;
      }

      String oldPath = DeploymentPathUtils.join(myParentPath, myOldValue);
      String newPath = DeploymentPathUtils.join(myParentPath, myNewValue);

      // Reads the project's PublishConfig instance at apply time rather than myPublishConfig.
      if (PublishConfig.getInstance(myProject).isRemoteFilesAllowedToDisappearOnAutoupload()) {
        synchronized (myUploaders) {
          for (AutoUploader uploader : myUploaders) {
            uploader.handlePropertyChangeEvent(sourceMuted, targetMuted, oldPath, newPath, isDirectory);
          }
        }
      } else {
        // When remote files may not disappear, a rename only uploads the new path, deduplicated
        // within the drain; the remote file under the old name is left.
        if (!targetMuted) {
          withPathsOfUploadedFiles(pathsOfUploadedFiles, newPath, () -> handleFileCreatedEvent(newPath, isDirectory, isFromRefresh));
        }
      }

      // Removes at most one recorded path under the parent whose last segment is the old or new
      // name, so a later event for it in the same drain is not skipped. With {"/p/a.txt"} and a
      // rename of a.txt to b.txt in /p, trimStart yields "a.txt", which equals the old name, so
      // the entry is removed.
      if (pathsOfUploadedFiles != null) {
        String deletedFile = null;
        for (String filePath : pathsOfUploadedFiles) {
          if (!filePath.startsWith(myParentPath)) continue;
          String fileName = StringUtil.trimStart(filePath, myParentPath + "/");
          if (fileName.equals(myOldValue) || fileName.equals(myNewValue)) {
            deletedFile = filePath;
            break;
          }
        }
        if (deletedFile != null) {
          pathsOfUploadedFiles.remove(deletedFile);
        }
      }
    }

    @Override
    public @NonNls String toString() {
      return "PropertyChangedEvent{" +
             ", myParent=" + myParentPath +
             ", oldValue=" + myOldValue +
             ", newValue=" + myNewValue +
             '}';
    }
  }

  /**
   * Also used directly by uploadFile with a null set.
   */
  private final class FileCreatedEvent extends AutoUploadFileEvent {
    private final @NotNull String myPath;

    private FileCreatedEvent(boolean fromRefresh, boolean isDirectory, @NotNull String path) {
      super(fromRefresh, isDirectory);
      myPath = path;
    }

    @Override
    protected void doApply(@Nullable Set<String> pathsOfUploadedFiles) {
      if (myMuteHandler.isMuted(myPath)) return;
      withPathsOfUploadedFiles(pathsOfUploadedFiles, myPath, () -> handleFileCreatedEvent(myPath, isDirectory, isFromRefresh));
    }

    @Override
    public @NonNls String toString() {
      return "FileCreatedEvent{" + myPath + '}';
    }
  }

  /**
   * Shared by create, copy, rename and move handling; each uploader gets the path with a null last
   * argument.
   */
  private void handleFileCreatedEvent(String path, boolean isDirectory, boolean isFromRefresh) {
    synchronized (myUploaders) {
      for (AutoUploader uploader : myUploaders) {
        uploader.onCreate(path, isDirectory, isFromRefresh, null);
      }
    }
  }

  /**
   * Deletions reach the uploaders only when the project config lets remote files disappear. The
   * path is dropped from the set first, so a re-creation later in the same drain uploads again.
   */
  private final class FileDeletedEvent extends AutoUploadFileEvent {
    private final String myPath;

    private FileDeletedEvent(boolean fromRefresh, boolean isDirectory, @NotNull String path) {
      super(fromRefresh, isDirectory);
      this.myPath = path;
    }

    @Override
    protected void doApply(@Nullable Set<String> pathsOfUploadedFiles) {
      if (!PublishConfig.getInstance(myProject).isRemoteFilesAllowedToDisappearOnAutoupload()) return;
      if (myMuteHandler.isMuted(myPath)) return;
      if (pathsOfUploadedFiles != null) {
        pathsOfUploadedFiles.remove(myPath);
      }
      synchronized (myUploaders) {
        for (AutoUploader uploader : myUploaders) {
          uploader.onDelete(myPath, isDirectory, null);
        }
      }
    }

    @Override
    public @NonNls String toString() {
      return "FileDeletedEvent{" +
             myPath +
             '}';
    }
  }

  /**
   * Unlike renames, the fallback branch uploads the new path without recording it in the drain's
   * set.
   */
  private final class FileMovedEvent extends AutoUploadFileEvent {
    private final String myFileName;
    private final String myOldParentPath;
    private final String myNewParentPath;

    private FileMovedEvent(boolean fromRefresh, boolean isDirectory, String fileName, String oldParentPath, String newParentPath) {
      super(fromRefresh, isDirectory);
      myFileName = fileName;
      myOldParentPath = oldParentPath;
      myNewParentPath = newParentPath;
    }

    @Override
    protected void doApply(@Nullable Set<String> pathsOfUploadedFiles) {
      boolean sourceMuted = myMuteHandler.isMuted(myOldParentPath, myFileName);
      boolean targetMuted = myMuteHandler.isMuted(myNewParentPath, myFileName);
      if (sourceMuted && targetMuted) {
        return;
      }

      String oldPath = DeploymentPathUtils.join(myOldParentPath, myFileName);
      String newPath = DeploymentPathUtils.join(myNewParentPath, myFileName);

      if (PublishConfig.getInstance(myProject).isRemoteFilesAllowedToDisappearOnAutoupload()) {
        synchronized (myUploaders) {
          for (AutoUploader uploader : myUploaders) {
            uploader.handleFileMovedEvent(sourceMuted, targetMuted, oldPath, newPath, isDirectory);
          }
        }
      } else {
        if (!targetMuted) {
          handleFileCreatedEvent(newPath, isDirectory, isFromRefresh);
        }
      }

      // Drops the recorded path whose parent is the old parent. With {"/a/x.js"} and x.js moved
      // from /a to /b, the suffix is "/x.js", trimEnd gives "/a", which equals the old parent, so
      // the entry is removed.
      if (pathsOfUploadedFiles != null) {
        String deletedFile = null;
        String eventFilenameSuffix = "/" + myFileName;
        for (String filePath : pathsOfUploadedFiles) {
          if (!filePath.endsWith(eventFilenameSuffix)) continue;
          String parentPath = StringUtil.trimEnd(filePath, eventFilenameSuffix);
          if (parentPath.equals(myOldParentPath)) {
            deletedFile = filePath;
            break;
          }
        }
        if (deletedFile != null) {
          pathsOfUploadedFiles.remove(deletedFile);
        }
      }
    }

    @Override
    public @NonNls String toString() {
      return "FileMovedEvent{" +
             "myFileName=" + myFileName +
             ", myOldParent=" + myOldParentPath +
             ", myNewParent=" + myNewParentPath +
             '}';
    }
  }

  /**
   * A copy is handled as the creation of the copy's path, deduplicated within the drain.
   */
  private final class FileCopiedEvent extends AutoUploadFileEvent {
    private final String myPath;

    private FileCopiedEvent(boolean fromRefresh, boolean isDirectory, @NotNull String path) {
      super(fromRefresh, isDirectory);
      this.myPath = path;
    }

    @Override
    protected void doApply(@Nullable Set<String> pathsOfUploadedFiles) {
      if (myMuteHandler.isMuted(myPath)) return;
      withPathsOfUploadedFiles(pathsOfUploadedFiles, myPath, () -> handleFileCreatedEvent(myPath, isDirectory, isFromRefresh));
    }

    @Override
    public @NonNls String toString() {
      return "FileCopiedEvent{" +
             myPath +
             '}';
    }
  }
}
