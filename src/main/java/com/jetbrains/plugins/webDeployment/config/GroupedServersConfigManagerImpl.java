/*
 * Presents project-level and application-level web server configurations as one set of groups and
 * servers, and sends each edit to the store that owns the entry. A project store exists only for a
 * non-default project; when it is absent, reads and writes use the application store alone, and
 * the operations that need the project store assert. Whenever either store reports loaded servers,
 * and once at construction, project entries whose names or ids clash with global ones are renamed
 * or given new ids. The whole set is then written back, and the publish configuration is told what
 * changed. Combined views always list project entries before application entries.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ultimate.PluginVerifier;
import com.intellij.util.concurrency.AppJavaExecutorUtil;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.statistic.ServerSettingsUsageTriggerCollector;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GroupedServersConfigManagerImpl implements GroupedServersConfigManager {
  static final Logger LOG = Logger.getInstance(GroupedServersConfigManagerImpl.class);

  /**
   * Application-wide store, set in the constructor for every project, so it is never null.
   */
  private final WebServersConfigManagerBaseImpl.App myAppManager;
  @Nullable
  private final WebServersConfigManagerBaseImpl.ProjectInstance myProjectManager;

  public GroupedServersConfigManagerImpl(@NotNull Project project, @NotNull CoroutineScope coroutineScope) {
    PluginVerifier.verifyUltimatePlugin();
    myAppManager = WebServersConfigManagerBaseImpl.App.getInstance();

    // The default project gets no project store, no listener and no collision pass.
    if (project.isDefault()) {
      myProjectManager = null;
    }
    else {
      myProjectManager = WebServersConfigManagerBaseImpl.ProjectInstance.getInstance(project);
      // Reruns collision resolution after either store loads, because servers loaded into one
      // store can newly clash with names or ids in the other.
      var listener = new WebServersConfigManagerBaseImpl.Listener() {
        @Override
        public void serversLoaded() {
          GroupedServersConfigManagerImpl.this.resolvePossibleServerCollisions(project);
        }
      };
      // Both registrations pass this manager as the owner, so the listener's lifetime is tied to
      // it.
      myProjectManager.addListener(listener, this);
      myAppManager.addListener(listener, this);

      // The initial pass runs on a pooled CPU thread inside the given coroutine scope and covers
      // data that loaded before the listeners were added.
      AppJavaExecutorUtil.executeOnPooledCpuThread(coroutineScope, () -> resolvePossibleServerCollisions(project));
    }
  }

  @Override
  public void dispose() {}

  /**
   * Two passes: the first gathers global and project names and global ids; the second renames
   * clashing project groups and servers and re-ids clashing servers. For example, a project server
   * named "prod" beside a global server "prod" gets the name from getNewName, and a project server
   * whose id is already used gets fresh ids until one is free.
   */
  private void resolvePossibleServerCollisions(@NotNull Project project) {
    LOG.assertTrue(myProjectManager != null);
    // Copied because getGroupedServers returns a live view and setGroupedServers clears both
    // stores before it walks its argument; passing the view itself would leave nothing to add
    // back.
    var wraps = new ArrayList<>(getGroupedServers());
    // Group names and server names share one namespace here, and a null server name counts as the
    // empty string.
    var globalGroupAndServerNames = new HashSet<String>();
    var globalServerIds = new HashSet<String>();
    var projectGroupAndServerNames = new HashSet<String>();

    for (WebServerGroupingWrap wrap : wraps) {
      if (wrap.isProjectLevel()) {
        projectGroupAndServerNames.add(wrap.getName());
        for (WebServerConfig server : wrap.getServers()) {
          projectGroupAndServerNames.add(StringUtil.notNullize(server.getName()));
        }
      }
      else {
        globalGroupAndServerNames.add(wrap.getName());
        for (WebServerConfig server : wrap.getServers()) {
          globalServerIds.add(server.getId());
          globalGroupAndServerNames.add(StringUtil.notNullize(server.getName()));
        }
      }
    }

    // Ids of project servers already handled, so a second project server repeating an id is also
    // re-identified.
    var previousProjectServerIds = new HashSet<String>();
    var oldToNewServers = new HashMap<WebServerConfig, WebServerConfig>();
    var oldToNewGroupNames = new HashMap<String, String>();

    for (WebServerGroupingWrap wrap : wraps) {
      if (!wrap.isProjectLevel()) {
        continue;
      }

      var groupName = wrap.getName();
      // Only real groups are renamed; a single-server wrap is handled through its server in the
      // loop below.
      if (!wrap.isSingleServer() && globalGroupAndServerNames.contains(groupName)) {
        String newGroupName = getNewName(globalGroupAndServerNames, projectGroupAndServerNames, wrap.getName());
        wrap.setName(newGroupName);
        // Recording the new name keeps later renames in the same pass from choosing it again.
        projectGroupAndServerNames.add(newGroupName);
        oldToNewGroupNames.put(groupName, newGroupName);
      }
      for (WebServerConfig server : wrap.getServers()) {
        String oldServerName = StringUtil.notNullize(server.getName());
        if (globalGroupAndServerNames.contains(oldServerName) || globalServerIds.contains(server.getId()) ||
            previousProjectServerIds.contains(server.getId())) {
          // The clone keeps the old name and id as the map key and as the source of credentials to
          // copy.
          var oldServer = server.clone();

          if (globalGroupAndServerNames.contains(oldServerName)) {
            String serverName = getNewName(globalGroupAndServerNames, projectGroupAndServerNames, oldServerName);
            server.setName(serverName);
            projectGroupAndServerNames.add(StringUtil.notNullize(serverName));
          }

          // Loops because a freshly drawn id is checked again against both id sets; credentials
          // are copied onto each new id.
          while (globalServerIds.contains(server.getId()) || previousProjectServerIds.contains(server.getId())) {
            server.setId(WebServerConfig.getNextId());
            WebDeploymentCredentialHelper.copyServerCredentials(oldServer, server);
          }

          // Maps the pre-change snapshot to the live, changed server object.
          oldToNewServers.put(oldServer, server);
        }

        // Records the final id, after any change, so later project servers are checked against it.
        previousProjectServerIds.add(server.getId());
      }
    }

    // Writing back and notifying happen only when something was renamed or re-identified.
    if (!oldToNewServers.isEmpty() || !oldToNewGroupNames.isEmpty()) {
      setGroupedServers(wraps);

      PublishConfig.getInstance(project).notifyServersPatched(oldToNewServers, getFlattenedServers(), oldToNewGroupNames);
    }
  }

  @Override
  public void setGroupedServers(@NotNull List<WebServerGroupingWrap> groups) {
    var oldWraps = new HashMap<String, WebServerGroupingWrap>();
    var oldServers = new HashMap<String, WebServerConfig>();

    if (myProjectManager != null) {
      collectOldData(myProjectManager, oldWraps, oldServers);
    }
    collectOldData(myAppManager, oldWraps, oldServers);

    myAppManager.resetReauthCache();

    for (WebServerGroupingWrap wrap : groups) {
      if (wrap.isProjectLevel()) {
        // A project-level group is only valid when a project store exists.
        assert myProjectManager != null;
        myProjectManager.addGroup(wrap.copy());
      }
      else {
        myAppManager.addGroup(wrap.copy());
      }
    }

    // Groups are matched to old ones by name: a new name logs with true, a kept name whose level
    // changed logs with false, and an unchanged group logs nothing.
    for (var groupingWrap : groups) {
      var oldGroup = oldWraps.get(groupingWrap.getName());
      if (oldGroup == null) {
        ServerSettingsUsageTriggerCollector.logGroup(true, groupingWrap.isProjectLevel());
        continue;
      }
      if (oldGroup.isProjectLevel() != groupingWrap.isProjectLevel()) {
        ServerSettingsUsageTriggerCollector.logGroup(false, groupingWrap.isProjectLevel());
      }
    }

    updateData(getFlattenedServers(), oldServers);
  }

  /**
   * Fills the caller's maps, with later keys overwriting earlier ones, then empties the manager,
   * so it must read before it clears.
   */
  private static void collectOldData(WebServersConfigManagerBaseImpl<?> manager,
                                     Map<String, WebServerGroupingWrap> oldWraps,
                                     Map<String, WebServerConfig> oldServers) {
    List<WebServerGroupingWrap> wraps = manager.getGroupedServers();
    for (WebServerGroupingWrap wrap : wraps) {
      oldWraps.put(wrap.getName(), wrap);
    }
    List<WebServerConfig> servers = manager.getServers();
    for (WebServerConfig server : servers) {
      oldServers.put(server.getId(), server);
    }

    manager.clearServersAndGroups();
  }

  /**
   * Serves for new server creation!
   */
  @Override
  public void addServer(WebServerConfig newServer) {
    assert myProjectManager != null || !newServer.isProjectLevel();

    if (newServer.isProjectLevel()) {
      Objects.requireNonNull(myProjectManager).addServer(newServer.clone());
    }
    else {
      myAppManager.addServer(newServer.clone());
    }

    ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.WEB_SERVER_CONFIGS).serverConfigsChanged();
  }

  /** Serves for filling of the existing configs! */
  @Override
  public void addServerToPredefinedGroup(@NotNull WebServerConfig server, @NlsSafe @NotNull String groupName, boolean mayChangeLevel) {
    assert myProjectManager != null || !server.isProjectLevel();

    var nameAndGroup = findSuitableGroupName(groupName, server.isProjectLevel(), mayChangeLevel);
    if (server.isProjectLevel()) {
      Objects.requireNonNull(myProjectManager)
        .addServerToSuitableGroup(server.clone(), nameAndGroup.getFirst(), nameAndGroup.getSecond(), mayChangeLevel);
    }
    else {
      myAppManager.addServerToSuitableGroup(server.clone(), nameAndGroup.getFirst(), nameAndGroup.getSecond(), mayChangeLevel);
    }

    ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.WEB_SERVER_CONFIGS).serverConfigsChanged();
  }

  @NotNull
  private Pair<String, WebServerGroupingWrap> findSuitableGroupName(String groupName, boolean isProjectLevel, boolean mayChangeLevel) {
    List<WebServerGroupingWrap> groupedServers = getGroupedServers();

    @Nullable Pair<String, WebServerGroupingWrap> groupAndName =
      findSuitableGroupByName(groupName, isProjectLevel, mayChangeLevel, groupedServers);
    if (groupAndName != null) return groupAndName;

    for (int i = 1; ; ++i) {
      String name = groupName + " " + i;
      groupAndName = findSuitableGroupByName(name, isProjectLevel, mayChangeLevel, groupedServers);
      if (groupAndName != null) return groupAndName;
    }
  }

  /**
   * Returns null when a multi-server group has the name but differs in level or mayChangeLevel,
   * the pair of name and group when it matches both, and the name with a null group when no
   * multi-server group has the name; single-server wraps never match.
   */
  @Nullable
  private static Pair<String, WebServerGroupingWrap> findSuitableGroupByName(String groupName,
                                                                             boolean isProjectLevel,
                                                                             boolean mayChangeLevel,
                                                                             List<WebServerGroupingWrap> groupedServers) {
    for (WebServerGroupingWrap groupingWrap : groupedServers) {
      if (!groupingWrap.isSingleServer() && groupName.equals(groupingWrap.getName())) {
        if (groupingWrap.isProjectLevel() != isProjectLevel ||
            groupingWrap.mayChangeLevel() != mayChangeLevel) {
          return null;
        }
        return new Pair<>(groupName, groupingWrap);
      }
    }
    return new Pair<>(groupName, null);
  }

  @Override
  public boolean removeServer(@Nullable String serverId) {
    if (serverId == null) return false;

    WebServerConfig server = findServer(serverId);
    if (server == null) return false;

    boolean found = false;
    if (myProjectManager != null) {
      found = myProjectManager.removeServer(server);
    }
    if (!found) {
      found = myAppManager.removeServer(server);
    }

    if (found) {
      ApplicationManager.getApplication().getMessageBus().syncPublisher(WebDeploymentTopics.WEB_SERVER_CONFIGS).serverConfigsChanged();
    }
    return found;
  }

  @Override
  public WebServerConfig moveServer(WebServerConfig config) {
    LOG.assertTrue(myProjectManager != null);

    if (config.isProjectLevel()) {
      boolean remove = myProjectManager.removeServer(config);
      LOG.assertTrue(remove, "Can't find server '" + config.getName() + "'");
      config.setIsProjectLevel(false);
    }
    else {
      boolean remove = myAppManager.removeServer(config);
      LOG.assertTrue(remove, "Can't find server '" + config.getName() + "'");
      config.setIsProjectLevel(true);
    }

    addServer(config);
    return config;
  }

  @Override
  public boolean hasServers(boolean remoteOnly) {
    return (myProjectManager != null && hasServers(myProjectManager.getServers(), remoteOnly)) ||
           hasServers(myAppManager.getServers(), remoteOnly);
  }

  private static boolean hasServers(List<WebServerConfig> servers, boolean remoteOnly) {
    for (WebServerConfig server : servers) {
      // With remoteOnly set, only servers that need transfer count; otherwise any server suffices.
      if (!remoteOnly || server.needsTransfer()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes every id that still exists from the caller's map; the servers left over are those
   * dropped by the update, and each is passed to saveCredentials.
   */
  private static void updateData(@NotNull List<WebServerConfig> servers, @NotNull Map<String, WebServerConfig> oldServers) {
    for (WebServerConfig server : servers) {
      oldServers.remove(server.getId());
    }

    if (oldServers.isEmpty()) return;

    for (WebServerConfig server : oldServers.values()) {
      WebDeploymentCredentialHelper.saveCredentials(server, false, null);
    }
  }

  /**
   * Returns the first project-level form of the passed name which is not among the groups or servers names.
   * If that form is taken, a postfix " (number)" is appended, counting up from 1 until a free name is found.
   */
  @NotNull
  private static String getNewName(Set<String> globalGroupAndServerNames, Set<String> projectGroupAndServerNames, String baseName) {
    final String serverNameBase = WDBundle.message("0.project.level", baseName);
    int i = 1;
    String serverName = serverNameBase;
    while (globalGroupAndServerNames.contains(serverName) || projectGroupAndServerNames.contains(serverName)) {
      serverName = serverNameBase + " (" + i + ")";
      i++;
    }
    return serverName;
  }

  @Override
  @NotNull
  public List<WebServerGroupingWrap> getGroupedServers() {
    if (myProjectManager == null) {
      return Collections.unmodifiableList(myAppManager.getGroupedServers());
    }
    return new UnmodifiableWrapper<>(myProjectManager.getGroupedServers(), myAppManager.getGroupedServers());
  }

  @Override
  @NotNull
  public List<WebServerConfig> getFlattenedServers() {
    if (myProjectManager == null) {
      return Collections.unmodifiableList(myAppManager.getServers());
    }
    return new UnmodifiableWrapper<>(myProjectManager.getServers(), myAppManager.getServers());
  }

  @NotNull
  public static List<WebServerConfig> getServersFromAllOpenProjects(boolean remoteOnly) {
    var result = new ArrayList<WebServerConfig>();

    addServers(remoteOnly, result, WebServersConfigManagerBaseImpl.App.getInstance().getServers());

    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      addServers(remoteOnly, result, WebServersConfigManagerBaseImpl.ProjectInstance.getInstance(project).getServers());
    }

    return result;
  }

  private static void addServers(boolean remoteOnly, List<WebServerConfig> result, List<WebServerConfig> servers) {
    if (remoteOnly) {
      for (WebServerConfig server : servers) {
        if (server.needsTransfer()) {
          result.add(server);
        }
      }
    }
    else {
      result.addAll(servers);
    }
  }

  @NotNull
  public static List<@NotNull Pair<@NotNull WebServerConfig, @Nullable Project>> getServersWithProjectsFromAllOpenProjects(
    boolean remoteOnly
  ) {
    var result = new ArrayList<@NotNull Pair<@NotNull WebServerConfig, @Nullable Project>>();

    addServersWithProjects(remoteOnly, result, WebServersConfigManagerBaseImpl.App.getInstance().getServers(), null);

    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      addServersWithProjects(remoteOnly, result, WebServersConfigManagerBaseImpl.ProjectInstance.getInstance(project).getServers(),
                             project);
    }

    return result;
  }

  private static void addServersWithProjects(boolean remoteOnly,
                                             List<@NotNull Pair<@NotNull WebServerConfig, @Nullable Project>> result,
                                             List<WebServerConfig> servers,
                                             @Nullable Project project) {
    for (WebServerConfig server : servers) {
      if (remoteOnly && !server.needsTransfer()) {
        continue;
      }

      result.add(new Pair<>(server, project));
    }
  }

  @Deprecated
  @NotNull
  static Map<String, WebServerConfig> collectUnpatchedServers(@Nullable Project project) {
    var result = new HashMap<String, WebServerConfig>();

    var appService = WebServersConfigManagerBaseImpl.App.getInstance();
    for (WebServerConfig server : appService.getServers()) {
      result.put(server.getId(), server);
    }

    if (project != null && !project.isDefault()) {
      var projectService = WebServersConfigManagerBaseImpl.ProjectInstance.getInstance(project);
      for (WebServerConfig server : projectService.getServers()) {
        result.put(server.getId(), server);
      }
    }

    return result;
  }

  /**
   * A read-only concatenation of two lists; it does not override add, set or remove, so
   * AbstractList makes them throw. Sizes are read again on every call.
   */
  private static final class UnmodifiableWrapper<T> extends AbstractList<T> {
    private final List<T> myFirstList;
    private final List<T> mySecondList;

    private UnmodifiableWrapper(List<T> firstList, List<T> secondList) {
      myFirstList = firstList;
      mySecondList = secondList;
    }

    @Override
    public T get(int index) {
      // With a first list of 2 items and a second of 3, index 3 returns the second list's item 1,
      // and index 5 throws.
      if (index < 0) {
        throw new IndexOutOfBoundsException("Negative index " + index);
      }
      if (index < myFirstList.size()) {
        return myFirstList.get(index);
      }
      if (index < myFirstList.size() + mySecondList.size()) {
        return mySecondList.get(index - myFirstList.size());
      }

      throw new IndexOutOfBoundsException("Too large index " + index + " for size " + size());
    }

    @Override
    public int size() {
      return myFirstList.size() + mySecondList.size();
    }
  }
}
