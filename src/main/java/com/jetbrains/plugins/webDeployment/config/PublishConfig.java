/*
 * Holds the project's deployment options as one State object that the platform saves to
 * deployment.xml. Each server's mappings and exclusions sit in a ServerData entry tagged with its
 * server id. getState and loadState hand over deep copies, while several getters expose the live
 * lists and references. The default server or group is resolved through the project's
 * GroupedServersConfigManager. The mapping queries scan a server's mappings and keep the deepest
 * match by local or deploy path. Events go out on the project's DEPLOYMENT_CONFIG topic only while
 * the project is alive.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.ui.config.ServerOrGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The project's deployment options: default server or group, mappings and exclusions per server id, upload options. */
@com.intellij.openapi.components.State(name = "PublishConfigData", storages = @Storage("deployment.xml"))
public class PublishConfig implements PersistentStateComponent<PublishConfig.State>, Cloneable {
  public enum AutoUploadState {ALWAYS, ON_EXPLICIT_SAVE, NEVER}

  public enum PromptOnRemoteOverwrite {NEVER, CHECK_TIMESTAMP, CHECK_CONTENT}

  // From least to most output.
  public enum TraceLevel {ERRORS, BRIEF, DETAILS}

  /**
   * Null only for the project-less instance. Server lookups and event publishing check it before
   * use, but the mapping queries do not need it.
   */
  @Nullable private final Project myProject;
  /**
   * Replaced as a whole by loadState. Getters read this object, and setters write it directly.
   */
  private State myState = new State();

  /** A null project gives options with no servers to find (used where there is no real project). */
  public PublishConfig(@Nullable Project project) {
    myProject = project;
  }

  @NotNull
  public static PublishConfig getInstance(@NotNull Project project) {
    return project.getService(PublishConfig.class);
  }

  @Override
  @NotNull
  public State getState() {
    // A copy, so the serializer or any other caller cannot change the live options through the
    // returned object.
    return myState.copy();
  }

  @Override
  public void loadState(@NotNull State state) {
    // Copied so that later changes to the passed object do not reach the live options. Listeners
    // are told only after the swap.
    myState = state.copy();
    fireOptionsChanged();
  }

  /** A deep copy: changes to either side do not reach the other. */
  @Override
  public PublishConfig clone() {
    // The copy keeps the same project, so it can still resolve servers and fire events.
    PublishConfig copy = new PublishConfig(myProject);
    copy.myState = myState.copy();
    return copy;
  }

  /** Null when no default is configured; a server's current name when it still exists. */
  @Nullable
  public String getDefaultServerOrGroupName() {
    // A found server gives its current name, which may differ from the name saved in the reference
    // after a rename. A group, or a reference whose server is gone, falls back to the saved name.
    // A null or empty saved name gives null.
    Pair<WebServerGroupingWrap, WebServerConfig> found = findDefaultServerOrGroup();
    if (found != null && found.second != null) return found.second.getName();
    String name = myState.defaultServerOrGroup.getName();
    return StringUtil.isEmpty(name) ? null : name;
  }

  /** (wrap, server) for a default server, (group, null) for a default group; null when none is configured or it is gone. */
  @Nullable
  public Pair<WebServerGroupingWrap, WebServerConfig> findDefaultServerOrGroup() {
    return findServerOrGroup(myState.defaultServerOrGroup);
  }

  @Nullable
  public WebServerGroupingWrap findDefaultServerOrGroupAsWrap() {
    Pair<WebServerGroupingWrap, WebServerConfig> found = findDefaultServerOrGroup();
    return found == null ? null : found.first;
  }

  @Nullable
  public Pair<WebServerGroupingWrap, WebServerConfig> findServerOrGroup(@NotNull ServerOrGroup serverOrGroup) {
    // Without a project there is no manager to ask, so nothing is ever found.
    if (myProject == null) return null;
    GroupedServersConfigManager manager = GroupedServersConfigManager.getInstance(myProject);
    // Groups are matched by name among multi-server wraps only, so a single-server wrap that
    // shares the name is skipped. The first matching group wins.
    if (serverOrGroup.isGroup()) {
      for (WebServerGroupingWrap wrap : manager.getGroupedServers()) {
        if (!wrap.isSingleServer() && wrap.getName().equals(serverOrGroup.getName())) return Pair.create(wrap, null);
      }
      return null;
    }
    // Servers are matched by id through the manager's flattened list. The found server is paired
    // with the wrap that WebServerGroupingWrap.wrap builds for it.
    WebServerConfig server = manager.findServer(serverOrGroup.getServerId());
    return server == null ? null : Pair.create(WebServerGroupingWrap.wrap(server), server);
  }

  /** The default servers that need transfer and pass the quick check. */
  @NotNull
  public List<WebServerConfig> findValidDefaultTransferableServers() {
    // Members whose needsTransfer is false, or whose settings fail validateFast, are dropped. The
    // list can therefore be empty even when a default is configured.
    WebServerGroupingWrap wrap = findDefaultServerOrGroupAsWrap();
    if (wrap == null) return Collections.emptyList();
    List<WebServerConfig> result = new ArrayList<>();
    for (WebServerConfig server : wrap.getServers()) {
      if (server.needsTransfer() && server.getFileTransferConfig().validateFast() == null) result.add(server);
    }
    return result;
  }

  /**
   * Follows servers that got a new name or id and groups that got a new name. Mappings and exclusions
   * of a changed id are copied to the new id, or moved when no server keeps the old id.
   */
  public void notifyServersPatched(@NotNull Map<WebServerConfig, WebServerConfig> oldToNewServers,
                                   @NotNull List<WebServerConfig> servers,
                                   @NotNull Map<String, String> oldToNewGroupNames) {
    // Both references are the live objects in myState, so setting their id and name below changes
    // the stored options directly.
    List<ServerOrGroup> references = List.of(myState.defaultServerOrGroup, myState.uploadOnCheckin);
    for (Map.Entry<WebServerConfig, WebServerConfig> entry : oldToNewServers.entrySet()) {
      String oldId = entry.getKey().getId();
      WebServerConfig newServer = entry.getValue();
      for (ServerOrGroup reference : references) {
        // Only server references follow a server. A matching reference takes both the new id and
        // the new name, so a rename that keeps the id still updates the saved name.
        if (!reference.isGroup() && oldId != null && oldId.equals(reference.getServerId())) {
          reference.setServerId(newServer.getId());
          reference.setName(newServer.getName());
        }
      }
      // Data is handled only when the id really changed and the old id has an entry. A rename that
      // keeps the id leaves the mappings untouched.
      ServerData oldData = oldId == null || oldId.equals(newServer.getId()) ? null : findData(oldId);
      if (oldData == null) continue;
      // For old id A and new id B: if some server in servers still has id A, B gets a deep copy of
      // A's entry and A keeps its own. Otherwise A's entry is relabelled to B, and A loses it.
      if (servers.stream().anyMatch(server -> oldId.equals(server.getId()))) {
        ServerData newData = oldData.copy();
        newData.serverId = newServer.getId();
        myState.serverData.add(newData);
      }
      else {
        oldData.serverId = newServer.getId();
      }
    }
    // Group references are renamed after the server loop. A name absent from oldToNewGroupNames
    // leaves the reference as it was.
    for (ServerOrGroup reference : references) {
      String newName = reference.isGroup() ? oldToNewGroupNames.get(reference.getName()) : null;
      if (newName != null) reference.setName(newName);
    }
    // Fired even when no reference or entry matched.
    fireOptionsChanged();
  }

  @Nullable
  private ServerData findData(@Nullable String serverId) {
    for (ServerData data : myState.serverData) {
      if (data.serverId != null && data.serverId.equals(serverId)) return data;
    }
    return null;
  }

  @NotNull
  private ServerData getOrCreateData(@NotNull String serverId) {
    ServerData data = findData(serverId);
    if (data == null) {
      data = new ServerData();
      data.serverId = serverId;
      myState.serverData.add(data);
    }
    return data;
  }

  @NotNull
  public List<DeploymentPathMapping> getPathMappings(@Nullable String serverId) {
    ServerData data = findData(serverId);
    return data == null ? Collections.emptyList() : data.mappings;
  }

  public void setPathMappings(@NotNull String serverId, @NotNull List<DeploymentPathMapping> mappings) {
    // Stores a new list, so later changes to the caller's list do not reach the options. The
    // mapping objects themselves are shared, and no event is fired.
    getOrCreateData(serverId).mappings = new ArrayList<>(mappings);
  }

  /** Server id to its mappings; the lists are the live ones. */
  @NotNull
  public Map<String, List<DeploymentPathMapping>> getAllPathMappings() {
    // Servers whose mapping list is empty are left out. Map order follows the order of the entries
    // in the state.
    Map<String, List<DeploymentPathMapping>> result = new LinkedHashMap<>();
    for (ServerData data : myState.serverData) {
      if (data.serverId != null && !data.mappings.isEmpty()) result.put(data.serverId, data.mappings);
    }
    return result;
  }

  /** A copy the caller may change and set back. */
  @NotNull
  public List<ExcludedPath> getExcludedPaths(@Nullable String serverId) {
    ServerData data = findData(serverId);
    // A new modifiable list is returned even for an unknown server, unlike getPathMappings. The
    // ExcludedPath objects in it are the stored ones.
    return data == null ? new ArrayList<>() : new ArrayList<>(data.excludedPaths);
  }

  public void setExcludedPaths(@NotNull String serverId, @NotNull List<ExcludedPath> paths) {
    getOrCreateData(serverId).excludedPaths = new ArrayList<>(paths);
    // The exclusions-changed event is sent synchronously on the project's bus, and is skipped for
    // a project-less or disposed project.
    if (isLiveProject()) {
      myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).excludedPathsChanged();
    }
  }

  /**
   * The deepest mapping of the server whose local path holds localPath (strict: not the path itself), with
   * a valid deploy or web path if asked. Second is true when checkExcluded is set and a local exclusion
   * covers the path; then there is no mapping.
   */
  @NotNull
  public Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(String localPath, boolean strict, boolean needDeployPath,
                                                                        boolean needWebPath, @NotNull WebServerConfig server) {
    // Passes checkExcluded as false, so exclusions are not consulted and second is always false.
    return getNearestMappingForLocal(localPath, strict, needDeployPath, needWebPath, server, false);
  }

  @NotNull
  public Pair<DeploymentPathMapping, Boolean> getNearestMappingForLocal(String localPath, boolean strict, boolean needDeployPath,
                                                                        boolean needWebPath, @NotNull WebServerConfig server,
                                                                        boolean checkExcluded) {
    // Checked before any mapping: a path under a local exclusion gives (null, true) however many
    // mappings cover it. Remote exclusions are not checked here.
    if (checkExcluded) {
      for (ExcludedPath excluded : getExcludedPaths(server.getId())) {
        if (excluded.isLocal() && excluded.isParentForLocalPath(localPath)) return Pair.create(null, true);
      }
    }
    DeploymentPathMapping result = null;
    for (DeploymentPathMapping mapping : getPathMappings(server.getId())) {
      // Deploy-path validity is judged with the server's protocol-based flag, so the same mapping
      // can qualify for one access type and not for another.
      if (needDeployPath && !mapping.isDeployPathValid(server.getAccessType().isProtocolBased())) continue;
      if (needWebPath && !mapping.isWebPathValid()) continue;
      // A candidate replaces the result only when the result's local path strictly contains the
      // candidate's. With mappings /p and /p/web, a file /p/web/a.js ends on /p/web in either
      // order. Of two mappings with the same local path, the first listed stays.
      if (mapping.isParentForLocalPath(localPath, strict) &&
          (result == null || result.isParentForLocalPath(mapping.getLocalPath(), true))) {
        result = mapping;
      }
    }
    // Second is false here even when nothing matched, so a null first on its own means unmapped.
    return Pair.create(result, false);
  }

  /** The deepest mapping whose deploy path holds the remote item; second is the local path it maps to. */
  @NotNull
  public Pair<DeploymentPathMapping, String> getNearestMappingDeploy2Local(@NotNull FileObject remoteItem, boolean strict,
                                                                          @NotNull Deployable server) {
    WebServerConfig config = server.computeWebServerConfig();
    DeploymentPathMapping result = findDeepest(config, mapping -> mapping.isParentForDeployPath(remoteItem.getName(), strict, config));
    // The local path is computed only for a found mapping, so second is null exactly when first
    // is.
    return Pair.create(result, result == null ? null : result.mapToLocalPath(remoteItem, config));
  }

  @NotNull
  public Pair<DeploymentPathMapping, String> getNearestMappingDeploy2Local(@NotNull WebServerConfig.RemotePath remotePath, boolean strict,
                                                                          @NotNull WebServerConfig server) {
    DeploymentPathMapping result = findDeepest(server, mapping -> mapping.isParentForDeployPath(remotePath, strict, server));
    // Same as the FileObject overload, but starting from a remote path instead of a resolved file
    // object.
    return Pair.create(result, result == null ? null : result.mapToLocalPath(remotePath, server));
  }

  @Nullable
  private DeploymentPathMapping findDeepest(@NotNull WebServerConfig server, @NotNull Predicate<DeploymentPathMapping> matches) {
    DeploymentPathMapping result = null;
    for (DeploymentPathMapping mapping : getPathMappings(server.getId())) {
      // Mappings with an invalid local path are never chosen. A candidate replaces the result when
      // the result's deploy path is its parent, compared with the server's case sensitivity, so
      // the deepest deploy path wins.
      if (mapping.isLocalPathValid() && matches.test(mapping) &&
          (result == null || result.isParentByDeployPath(mapping, server.isCaseSensitive()))) {
        result = mapping;
      }
    }
    return result;
  }

  /** Mappings whose deploy path lies below the remote item; second holds their full deploy paths. */
  @NotNull
  public Pair<List<DeploymentPathMapping>, List<WebServerConfig.RemotePath>> getChildMappingsDeploy2Local(@NotNull FileObject remoteItem,
                                                                                                         @NotNull Deployable server) {
    WebServerConfig config = server.computeWebServerConfig();
    List<DeploymentPathMapping> mappings = new ArrayList<>();
    List<WebServerConfig.RemotePath> paths = new ArrayList<>();
    // Only mappings with a valid local path are collected. The two lists are filled together, so
    // entry i of the second is the full deploy path of mapping i in the first. Both are empty when
    // nothing lies below the item.
    for (DeploymentPathMapping mapping : getPathMappings(config.getId())) {
      if (mapping.isLocalPathValid() && mapping.isChildForDeployPath(remoteItem.getName(), true, config)) {
        mappings.add(mapping);
        paths.add(mapping.getFullDeployPath(config));
      }
    }
    return Pair.create(mappings, paths);
  }

  public AutoUploadState getAutoUploadState() {
    return myState.autoUploadState;
  }

  public boolean isAutoUploadExternalChanges() {
    return myState.autoUploadExternalChanges;
  }

  /** Whether deletes, renames and moves are carried out on the server by auto-upload. */
  public boolean isRemoteFilesAllowedToDisappearOnAutoupload() {
    return myState.remoteFilesAllowedToDisappearOnAutoupload;
  }

  public boolean isConfirmBeforeUploading() {
    return myState.confirmBeforeUploading;
  }

  public void setConfirmBeforeUploading(boolean confirmBeforeUploading) {
    myState.confirmBeforeUploading = confirmBeforeUploading;
  }

  public TraceLevel getTraceLevel() {
    return myState.traceLevel;
  }

  public PromptOnRemoteOverwrite getPromptOnRemoteOverwrite() {
    return myState.promptOnRemoteOverwrite;
  }

  public boolean isPersistUploadOnCheckin() {
    return myState.persistUploadOnCheckin;
  }

  public void setPersistUploadOnCheckin(boolean persistUploadOnCheckin) {
    myState.persistUploadOnCheckin = persistUploadOnCheckin;
  }

  @NotNull
  public ServerOrGroup getUploadOnCheckin() {
    // Returns the live reference, so changes made through it alter the stored options without an
    // event.
    return myState.uploadOnCheckin;
  }

  public void setUploadOnCheckin(@NotNull ServerOrGroup uploadOnCheckin) {
    // Stored as a copy, so the caller's object stays separate from the options. A null argument
    // gives an empty reference, and no event is fired.
    myState.uploadOnCheckin = copyOf(uploadOnCheckin);
  }

  private boolean isLiveProject() {
    // Guards every publish: a project-less or disposed instance sends no events.
    return myProject != null && !myProject.isDisposed();
  }

  private void fireOptionsChanged() {
    if (isLiveProject()) {
      // syncPublisher delivers to subscribers on the calling thread before returning.
      myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).optionsChanged();
    }
  }

  @NotNull
  private static ServerOrGroup copyOf(@Nullable ServerOrGroup serverOrGroup) {
    ServerOrGroup copy = new ServerOrGroup();
    // A null source gives an empty reference, so copied states never hold a null reference.
    if (serverOrGroup != null) copy.copy(serverOrGroup);
    return copy;
  }

  // Mappings and exclusions hold only strings, so their own clone() is a full copy.
  @NotNull
  private static <T> List<T> cloneAll(@Nullable List<T> items, @NotNull UnaryOperator<T> cloner) {
    List<T> result = new ArrayList<>();
    // A null list becomes an empty, modifiable list, and each item is replaced by the cloner's
    // result.
    if (items != null) {
      for (T item : items) result.add(cloner.apply(item));
    }
    return result;
  }

  /** The stored form of the options, also the live one inside the service. */
  public static class State implements Cloneable {
    @Tag("default")
    public ServerOrGroup defaultServerOrGroup = new ServerOrGroup();
    /**
     * These initial values are what a project with no saved options gets: auto-upload off, deletes
     * allowed on the server, confirmation on, brief trace, no overwrite prompt.
     */
    @Attribute("autoUpload")
    public AutoUploadState autoUploadState = AutoUploadState.NEVER;
    @Attribute("autoUploadExternalChanges")
    public boolean autoUploadExternalChanges;
    /**
     * Saved under the attribute deleteMissingItems. The attribute name, not the field name, must
     * stay the same for existing files to load.
     */
    @Attribute("deleteMissingItems")
    public boolean remoteFilesAllowedToDisappearOnAutoupload = true;
    @Attribute("confirmBeforeUploading")
    public boolean confirmBeforeUploading = true;
    @Attribute("traceLevel")
    public TraceLevel traceLevel = TraceLevel.BRIEF;
    @Attribute("promptOnRemoteOverwrite")
    public PromptOnRemoteOverwrite promptOnRemoteOverwrite = PromptOnRemoteOverwrite.NEVER;
    @Attribute("persistUploadOnCheckin")
    public boolean persistUploadOnCheckin;
    @Tag("uploadOnCheckin")
    public ServerOrGroup uploadOnCheckin = new ServerOrGroup();
    /**
     * Lookups scan this list in order and use the first entry for an id.
     */
    @XCollection(propertyElementName = "serverData")
    public List<ServerData> serverData = new ArrayList<>();

    @NotNull
    State copy() {
      try {
        // super.clone copies the enums and booleans. The three mutable fields are then replaced by
        // copies, and a null serverData becomes an empty list.
        State copy = (State)super.clone();
        copy.defaultServerOrGroup = copyOf(defaultServerOrGroup);
        copy.uploadOnCheckin = copyOf(uploadOnCheckin);
        copy.serverData = new ArrayList<>();
        if (serverData != null) {
          for (ServerData data : serverData) copy.serverData.add(data.copy());
        }
        return copy;
      }
      catch (CloneNotSupportedException e) {
        // Not reached, since State implements Cloneable.
        throw new AssertionError(e);
      }
    }
  }

  /** The mappings and exclusions of one server. */
  @Tag("paths")
  public static class ServerData {
    @Attribute("serverId")
    public String serverId;
    @XCollection(propertyElementName = "mappings")
    public List<DeploymentPathMapping> mappings = new ArrayList<>();
    @XCollection(propertyElementName = "excludedPaths")
    public List<ExcludedPath> excludedPaths = new ArrayList<>();

    @NotNull
    ServerData copy() {
      ServerData copy = new ServerData();
      copy.serverId = serverId;
      // Mappings and exclusions are cloned one by one, so the copy shares no list with the source.
      copy.mappings = cloneAll(mappings, DeploymentPathMapping::clone);
      copy.excludedPaths = cloneAll(excludedPaths, ExcludedPath::clone);
      return copy;
    }
  }
}
