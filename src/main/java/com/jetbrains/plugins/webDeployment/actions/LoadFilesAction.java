/*
 * Base for IDE actions that transfer files for a project against its configured deployment
 * servers, picking the server or server group from what the event's selection holds. update
 * computes candidate wraps from VCS changes, selected local files or remote-browser items, and
 * uses them to set the action's enabled state, visibility and text. actionPerformed computes the
 * candidates again and then either runs at once with the single default wrap or opens a chooser.
 * The wrap-level execute walks each server in the chosen wrap and hands the ones that qualify to
 * the abstract per-server execute. Candidate lists for files and for changes are cached in
 * DeploymentCache, keyed by the publish config, the chooser flag and the selection.
 */
package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.WriteIntentReadAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DoNotAskOption;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.VcsDataKeys;
import com.intellij.openapi.vcs.changes.Change;
import com.intellij.openapi.vcs.changes.ChangeList;
import com.intellij.openapi.vcs.changes.ContentRevision;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.webDeployment.DeploymentCache;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

public abstract class LoadFilesAction extends DumbAwareAction {
  private static final Logger LOG = Logger.getInstance(LoadFilesAction.class);

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    // update runs on a background thread, which suits the mapping lookups and cache access it
    // triggers through getExtraWraps.
    return ActionUpdateThread.BGT;
  }

  @Override
  public void update(final @NotNull AnActionEvent e) {
    // A server tree in the data context means the action was invoked from the remote browser view.
    final boolean invokedAtRemoteBrowser = e.getData(WebDeploymentDataKeys.SERVER_TREE) != null;
    Collection<WebServerGroupingWrap> wraps = getExtraWraps(e, invokedAtRemoteBrowser, isChooseServer(), isHandleVcsChanges());

    // Text is rewritten only in default-server mode: "load here" in the remote browser, otherwise
    // a message built from the first candidate. In that mode findWraps returns at most one wrap,
    // the project's default server or group.
    if (!isChooseServer()) {
      if (invokedAtRemoteBrowser) {
        e.getPresentation().setText(getLoadHereMessage());
      }
      else {
        if (!wraps.isEmpty()) {
          e.getPresentation().setText(getLoadToServerMessage(wraps.iterator().next()));
        }
      }
    }
    // With no candidate the action is disabled; in context menus it is also hidden instead of
    // shown greyed out.
    e.getPresentation().setEnabled(!wraps.isEmpty());
    if (e.isFromContextMenu()) {
      e.getPresentation().setVisible(!wraps.isEmpty());
    }
  }

  @Nls(capitalization = Nls.Capitalization.Sentence) protected abstract @NotNull Supplier<String> getLoadHereMessage();

  /**
   * Receives the first candidate wrap so the text can refer to the target.
   */
  @Nls(capitalization = Nls.Capitalization.Sentence) protected abstract @NotNull Supplier<String> getLoadToServerMessage(WebServerGroupingWrap firstWrap);

  @Nls(capitalization = Nls.Capitalization.Title) protected abstract @NotNull String getServerChooserTitle();

  /**
   * Candidate wraps with extra filtering for chooser mode: the chooser variant never applies in
   * the remote browser. From a context menu it also yields nothing when its only candidate is a
   * single server and either there is no project or that server is the project's default. Example:
   * one candidate single server named A, default name A, context-menu invocation, so the result is
   * empty and update hides the action.
   */
  static @NotNull Collection<WebServerGroupingWrap> getExtraWraps(final AnActionEvent e,
                                                                  final boolean invokedAtRemoteBrowser, final boolean chooseServer, final boolean handleVcsChanges) {
    Collection<WebServerGroupingWrap> wraps;
    if (chooseServer && invokedAtRemoteBrowser) {
      wraps = Collections.emptyList();
    }
    else {
      wraps = isEnabled(e, chooseServer, handleVcsChanges);
      if (chooseServer && wraps.size() == 1) {
        if (e.isFromContextMenu()) {
          if (wraps.iterator().next().isSingleServer()) {
            final Project project = e.getProject();
            if (project == null ||
                (PublishConfig.getInstance(project).getDefaultServerOrGroupName() != null &&
                 StringUtil.equals(wraps.iterator().next().getName(), PublishConfig.getInstance(project).getDefaultServerOrGroupName()))) {
              wraps = Collections.emptyList();
            }
          }
        }
      }
    }
    return wraps;
  }

  /**
   * Overriding to true makes candidates come from all grouped servers, and actionPerformed then
   * always shows the chooser, even for one candidate.
   */
  protected boolean isChooseServer() {
    return false;
  }

  /**
   * When false, VCS changes in the context are ignored and only local files or remote items count.
   */
  protected boolean isHandleVcsChanges() {
    return true;
  }

  /**
   * Returns the candidate wraps, checking sources in a fixed order: VCS changes (when handled),
   * then local files, then remote items. It returns empty for the remote host dialog popup place
   * and for a missing, disposed or default project.
   */
  private static @NotNull Collection<WebServerGroupingWrap> isEnabled(final AnActionEvent e,
                                                                      final boolean chooseServer,
                                                                      final boolean handleVcsChanged) {
    if ("RemoteHostDialogPopup".equals(e.getPlace())) {
      return Collections.emptyList();
    }
    final Project project = e.getProject();
    if (project == null || project.isDisposed() || project.isDefault()) {
      return Collections.emptyList();
    }
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    if (handleVcsChanged) {
      final Change[] changes = VcsDataKeys.CHANGES.getData(e.getDataContext());
      // A non-null changes array wins even if files are also selected; there is no fallback to
      // files when it yields nothing.
      if (changes != null) {
        return findSuitableWraps(project, publishConfig, changes, chooseServer);
      }
    }

    final VirtualFile[] roots = PublishActionUtil.getVirtualFiles(e);
    if (roots != null) {
      return findSuitableWraps(project, publishConfig, roots, chooseServer);
    }
    else {
      // Remote items are consulted only when no local files are selected.
      final FileObject[] remoteItems = e.getData(WebDeploymentDataKeys.REMOTE_ITEMS);
      if (remoteItems != null) {
        final Deployable server = e.getData(WebDeploymentDataKeys.DEPLOYABLE);
        // Remote items are expected to arrive together with the deployable they belong to.
        LOG.assertTrue(server != null);
        // validateFast returns null when the quick configuration check passes; otherwise it
        // returns an error text, as execute prints.
        if (server.validateFast() == null) {
          for (FileObject item : remoteItems) {
            // An item qualifies if it lies under a mapping, or if some mapping lies below it, so a
            // remote parent folder of a mapped directory also counts. The first qualifying item
            // returns the deployable's own config as the sole candidate.
            if (publishConfig.getNearestMappingDeploy2Local(item, false, server).getFirst() != null) {
              return Collections.singletonList(WebServerGroupingWrap.wrap(server.computeWebServerConfig()));
            }
            final List<?> data = publishConfig.getChildMappingsDeploy2Local(item, server).getFirst();
            if (!data.isEmpty()) {
              return Collections.singletonList(WebServerGroupingWrap.wrap(server.computeWebServerConfig()));
            }
          }

        }
      }
    }
    return Collections.emptyList();
  }

  /**
   * A wrap is kept when at least one of its servers needs transfer, passes the fast check and
   * satisfies include. The break ensures each wrap is added at most once. Example: a group with
   * server X that needs no transfer and a valid, mapped server Y is kept because of Y. With no
   * default configured the starting list is empty.
   */
  private static @NotNull Collection<WebServerGroupingWrap> findWraps(final @NotNull Project project,
                                                                      final @NotNull PublishConfig publishConfig,
                                                                      final @NotNull Condition<WebServerConfig> include,
                                                                      boolean chooseServer) {
    Collection<WebServerGroupingWrap> wraps;
    if (chooseServer) {
      wraps = GroupedServersConfigManager.getInstance(project).getGroupedServers();
    }
    else {
      final WebServerGroupingWrap wrap = publishConfig.findDefaultServerOrGroupAsWrap();
      wraps = ContainerUtil.createMaybeSingletonList(wrap);
    }
    final Collection<WebServerGroupingWrap> result = new ArrayList<>();
    for (final WebServerGroupingWrap wrap : wraps) {
      for (WebServerConfig config : wrap.getServers()) {
        if (config.needsTransfer() && (config.getFileTransferConfig().validateFast() == null)) {
          if (include.value(config)) {
            result.add(wrap);
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * A cached value, even an empty collection, is returned as is; only null triggers a fresh
   * computation, whose result is then stored for the next update on the same selection.
   */
  @ApiStatus.Internal
  @VisibleForTesting
  public static @NotNull Collection<WebServerGroupingWrap> findSuitableWraps(final @NotNull Project project,
                                                                            final @NotNull PublishConfig publishConfig,
                                                                            final VirtualFile @NotNull [] files,
                                                                            final boolean chooseServer) {
    DeploymentCache deploymentCache = DeploymentCache.getInstance(project);
    Collection<WebServerGroupingWrap> wraps = deploymentCache.getSuitableWrapsForFiles(publishConfig, chooseServer, files);
    if (wraps != null) {
      return wraps;
    }
    wraps = findWraps(project, publishConfig, server -> checkServer(publishConfig, server, files), chooseServer);
    deploymentCache.setSuitableWrapsForFiles(publishConfig, chooseServer, files, wraps);
    return wraps;
  }

  /**
   * Same cache-then-compute pattern as the file variant, using the cache entries kept for change
   * arrays.
   */
  private static @NotNull Collection<WebServerGroupingWrap> findSuitableWraps(final @NotNull Project project,
                                                                              final @NotNull PublishConfig publishConfig,
                                                                              final Change @NotNull [] changes, boolean chooseServer) {
    DeploymentCache deploymentCache = DeploymentCache.getInstance(project);
    Collection<WebServerGroupingWrap> servers = deploymentCache.getSuitableWrapsForChanges(publishConfig, chooseServer, changes);
    if (servers != null) {
      return servers;
    }
    servers = findWraps(project, publishConfig, server -> checkServer(publishConfig, server, changes), chooseServer);
    deploymentCache.setSuitableWrapsForChanges(publishConfig, chooseServer, changes, servers);
    return servers;
  }

  /**
   * True if any change maps to the server. The before path is checked when it exists; only changes
   * without a before revision, such as additions, fall back to the after path. A moved file is
   * therefore matched at its old location only.
   */
  private static boolean checkServer(final PublishConfig publishConfig, final WebServerConfig server, final Change[] changes) {
    for (Change change : changes) {
      final ContentRevision beforeRevision = change.getBeforeRevision();
      if (beforeRevision != null) {
        final String path = beforeRevision.getFile().getPath();
        final Object mappingInfo = publishConfig.getNearestMappingForLocal(path, false, true, false, server).getFirst();
        if (mappingInfo != null) {
          return true;
        }
      }
      else {
        final ContentRevision afterRevision = change.getAfterRevision();
        if (afterRevision != null) {
          final String path = afterRevision.getFile().getPath();
          final Object mappingInfo = publishConfig.getNearestMappingForLocal(path, false, true, false, server).getFirst();
          if (mappingInfo != null) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True if any selected file passes PublishActionUtil.checkMapping for this server.
   */
  private static boolean checkServer(final PublishConfig publishConfig, final WebServerConfig server, final VirtualFile[] roots) {
    for (VirtualFile root : roots) {
      if (PublishActionUtil.checkMapping(publishConfig, server, root.getPath(), true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Candidates are recomputed here instead of reusing update's result, in the same order: changes,
   * files, then the deployable. Here a non-null changes array is used regardless of
   * isHandleVcsChanges.
   */
  @Override
  public void actionPerformed(final @NotNull AnActionEvent e) {
    final Project project = e.getProject();
    LOG.assertTrue(project != null);
    final PublishConfig publishConfig = PublishConfig.getInstance(project);
    final Change[] changes = e.getData(VcsDataKeys.CHANGES);
    final ChangeList[] changeLists = e.getData(VcsDataKeys.CHANGE_LISTS);
    final VirtualFile[] files = PublishActionUtil.getVirtualFiles(e);
    final FileObject[] walkableItems = e.getData(WebDeploymentDataKeys.REMOTE_ITEMS);
    // DistinctVFilesRootsCollection drops selected files that lie inside another selected
    // directory, so each subtree is passed on once.
    final Collection<VirtualFile> roots = (files != null) ? new VfsUtilCore.DistinctVFilesRootsCollection(files) : null;
    final RemoteConnection walkableItemsConnection = e.getData(WebDeploymentDataKeys.REMOTE_CONNECTION);

    Collection<WebServerGroupingWrap> servers;
    if (changes != null) {
      servers = findSuitableWraps(project, publishConfig, changes, isChooseServer());
    } else if (files != null) {
      servers = findSuitableWraps(project, publishConfig, files, isChooseServer());
    }
    else {
      final Deployable server = e.getData(WebDeploymentDataKeys.DEPLOYABLE);
      if (server == null) {
        // Without changes, files or a deployable there is nothing to transfer, so the action ends
        // silently.
        return;
      }
      servers = Collections.singletonList(WebServerGroupingWrap.wrap(server.computeWebServerConfig()));
    }
    // Relies on update having enabled the action only when candidates existed.
    LOG.assertTrue(!servers.isEmpty());
    // Runs directly only in default-server mode with exactly one candidate; every other case goes
    // through the chooser popup.
    if (servers.size() == 1 && !isChooseServer()) {
      this.execute(project, publishConfig, servers.iterator().next(), changes, changeLists, walkableItems, walkableItemsConnection, roots);
    } else {
      // The chosen wrap arrives through a promise callback, and execute is wrapped in
      // WriteIntentReadAction so it runs holding a write-intent read lock there.
      PublishActionUtil.chooseServerFromWraps(publishConfig, servers, e, getServerChooserTitle(), true)
                       .onSuccess(server -> WriteIntentReadAction.run(() -> LoadFilesAction.this
                                                                       .execute(project, publishConfig, server, changes,
                                                                                changeLists,
                                                                                walkableItems, walkableItemsConnection, roots)));
    }
  }

  /**
   * Builds a relevance test for the kind of selection, where remote items alone let every server
   * pass, then processes the wrap's servers in order. Misconfigured or unmapped servers are
   * reported to the file transfer tool window and skipped, so the remaining servers still run.
   */
  protected void execute(final @NotNull Project project,
                         final PublishConfig publishConfig,
                         final @NotNull WebServerGroupingWrap wrap,
                         final Change[] changes,
                         final ChangeList[] changeLists,
                         final FileObject[] walkableItems,
                         final @Nullable RemoteConnection walkableItemsConnection,
                         final Collection<VirtualFile> roots) {
    Condition<WebServerConfig> condition;
    if (changes != null) {
      condition = server -> checkServer(publishConfig, server, changes);
    }
    else if (roots != null) {
      // The roots collection is turned into an array each time the condition is evaluated.
      condition = server -> checkServer(publishConfig, server, roots.toArray(VirtualFile.EMPTY_ARRAY));
    }
    else {
      condition = server -> true;
    }
    for (WebServerConfig server : wrap.getServers()) {
      if (!server.needsTransfer()) {
        continue;
      }

      String error = server.getFileTransferConfig().validateFast();
      if (error != null) {
        FileTransferToolWindow.printWithTimestamp(project, server,
                                                  WDBundle.message("server.is.not.configured.properly.0", error),
                                                  ConsoleViewContentType.ERROR_OUTPUT,
                                                  publishConfig.getTraceLevel());
        continue;
      }

      if (!condition.value(server)) {
        FileTransferToolWindow.printWithTimestamp(project, server,
                                                  WDBundle.message("server.is.ignored.no.related.mappings.found"),
                                                  ConsoleViewContentType.ERROR_OUTPUT,
                                                  publishConfig.getTraceLevel());
        continue;
      }
      // Confirmation is asked per server, so a group of three prompts up to three times until "do
      // not ask" is stored.
      if (supportConfirmation() && publishConfig.isConfirmBeforeUploading()) {
        final int code = Messages.showYesNoCancelDialog(WDBundle.message("confirm.before.files.uploading.message", server.getName()),
                                              WDBundle.message("confirm.before.files.uploading.title"),
                                              WDBundle.message("confirm.before.files.uploading.yes"),
                                              WDBundle.message("confirm.before.files.uploading.no"),
                                              Messages.getCancelButton(),
                                              Messages.getQuestionIcon(),
                                              new DoNotAskOption.Adapter() {
                                                @Override
                                                public void rememberChoice(final boolean isSelected, final int exitCode) {
                                                  // Ticking "do not ask" turns confirmation off only
                                                  // together with Yes; No or Cancel with the box
                                                  // ticked leaves it on.
                                                  if (exitCode == Messages.YES && isSelected) {
                                                    publishConfig.setConfirmBeforeUploading(false);
                                                  }
                                                }
                                              });
        // Any answer but Yes ends the whole loop, not just this server. Example: in a group of
        // three, answering No at the second server leaves the first already processed and the
        // third untouched.
        if (code != Messages.YES) {
          return;
        }
      }
      // Each qualifying server is wrapped as a Deployable and passed to the subclass's per-server
      // execute.
      execute(project, publishConfig, Deployable.create(server, project), changes, changeLists, walkableItems, walkableItemsConnection,
              roots);
    }
  }

  /**
   * Subclasses return true to enable the per-server confirmation dialog controlled by
   * PublishConfig.
   */
  protected boolean supportConfirmation() {
    return false;
  }

  /**
   * Performs the actual transfer for one server that has already passed the checks and any
   * confirmation in the wrap-level execute.
   */
  protected abstract void execute(@NotNull Project project,
                                  PublishConfig publishConfig,
                                  @NotNull Deployable server,
                                  Change[] changes,
                                  ChangeList[] changeLists,
                                  FileObject[] walkableItems,
                                  @Nullable RemoteConnection walkableItemsConnection,
                                  Collection<VirtualFile> roots);
}
