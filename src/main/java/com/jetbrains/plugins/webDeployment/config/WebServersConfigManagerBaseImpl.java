/*
 * Holds the deployment server configurations of one project or of the whole application and
 * persists them as XML state. They are kept in two views that every mutator updates together: a
 * flat list of all servers, and an ordered list of entries that are each a single server or a
 * named group. loadState rebuilds both views from the serialized server list plus per-group name
 * lists, upgrading older entries and binding servers to SSH configurations; getState does the
 * reverse. A message bus subscription refreshes every server when SSH configurations change, and
 * listeners are told after each load.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for the project and application managers; T is the serialized state type, and each subclass
 * supplies its empty instance through createState.
 */
@SuppressWarnings("SSBasedInspection")
public abstract class WebServersConfigManagerBaseImpl<T extends WebServersConfigManagerBaseImpl.State>
  implements PersistentStateComponent<T> {

  /**
   * A group is saved by server names only, and loadState matches those names by position against
   * the saved server list.
   */
  @Tag("group")
  private static class GroupingInfo {
    @Tag("name")
    public String  myGroupName;
    @Tag("mayChangeLevel")
    public boolean myMayChangeLevel = true;
    /**
     * Names appear in group order and must match the order in which getState writes that group's
     * servers into State.servers.
     */
    @XCollection(propertyElementName = "servers", elementName = "name", style = XCollection.Style.v2)
    public List<String> myServerNames = new SmartList<>();
  }

  /**
   * servers is flat and written in grouping order, and groups refers back into it by name, so the
   * two lists are only meaningful together.
   */
  @ApiStatus.Internal
  public static class State {
    @XCollection
    public List<WebServerConfig> servers = new ArrayList<>();

    @XCollection(propertyElementName = "groups", style = XCollection.Style.v2)
    public List<GroupingInfo> groups = new ArrayList<>();
  }

  /**
   * Contains every server, including those inside groups.
   */
  private final List<WebServerConfig>         myFlattenedServers = new ArrayList<>();
  /**
   * Entry order is the order getState writes servers in, which loadState's positional matching
   * depends on.
   */
  private final List<WebServerGroupingWrap>   myGroupedServers   = new ArrayList<>();
  @Nullable
  private final Project                       myProject;
  /**
   * Copied onto every server on load and into each new group that loadState creates.
   */
  private final boolean                       isProjectLevel;
  private final List<Listener> myListeners = new SmartList<>();

  public WebServersConfigManagerBaseImpl(@Nullable Project project, boolean isProjectLevel) {
    myProject = project;
    this.isProjectLevel = isProjectLevel;

    // Application-level managers have no project, so they listen on the application bus instead.
    MessageBusConnection busConnection;
    if (project != null) {
      busConnection = project.getMessageBus().connect();
    }
    else {
      busConnection = ApplicationManager.getApplication().getMessageBus().connect();
    }

    // On any SSH configuration change, each server in the flat list reloads its data from the
    // current configurations.
    busConnection.subscribe(SshConfigManager.SSH_CONFIGS, new SshConfigManager.Listener() {
      @Override
      public void sshConfigsChanged() {
        SshConfigManager sshConfigManager = SshConfigManager.getInstance(myProject);
        for (final WebServerConfig wsConfig : myFlattenedServers) {
          wsConfig.loadDataFromSshConfig(sshConfigManager);
        }
      }
    });
  }

  protected abstract T createState();

  @SuppressWarnings("deprecation")
  @Deprecated
  @NotNull
  @Override
  public T getState() {
    // Example: entries [A, group G{B, C}, D] produce servers [A, B, C, D] and one GroupingInfo G
    // with names [B, C].
    T state = createState();
    for (WebServerGroupingWrap serverGroup : myGroupedServers) {
      if (serverGroup.isSingleServer()) {
        WebServerConfig server = serverGroup.getAsSingleServer();
        // The level flag is reset on the clone, so the live server keeps its own value.
        server = server.clone();
        server.setIsProjectLevel(false);
        state.servers.add(server);
      }
      else {
        // A group with no servers still yields a GroupingInfo with an empty name list, so it
        // survives a save and reload.
        GroupingInfo info = new GroupingInfo();
        info.myGroupName = serverGroup.getName();
        info.myMayChangeLevel = serverGroup.mayChangeLevel();

        for (WebServerConfig server : serverGroup.getServers()) {
          info.myServerNames.add(server.getName());
          server = server.clone();
          server.setIsProjectLevel(false);
          state.servers.add(server);
        }
        state.groups.add(info);
      }
    }
    return state;
  }

  @Override
  public void loadState(@NotNull T state) {
    myFlattenedServers.clear();
    myGroupedServers.clear();
    // Queue of servers in file order; the group matching below consumes it from the front.
    List<Pair<String, WebServerConfig>> namedServers = new ArrayList<>();

    SshConfigManager sshConfigManager = SshConfigManager.getInstance(myProject);
    // Notifications raised while servers are registered or loaded in the loop are collected and
    // handled once after it.
    sshConfigManager.startCollectingNotifications();
    for (WebServerConfig server : state.servers) {
      //webid is set for old servers.xmls that didn't store webids
      if (StringUtil.isEmpty(server.getId())) {
        server.setId(WebServerConfig.getNextId());
      }
      server.setIsProjectLevel(isProjectLevel);
      // Each server is queued under its saved name for the group matching below.
      namedServers.add(Pair.create(server.getName(), server));

      // Only plain FTP servers are rewritten; the anonymous flag is cleared and explicit
      // credentials are saved instead.
      if (server.getAccessType() == AccessType.FTP && server.getFileTransferConfig().isAnonymous()) {
        // for old anonymous servers we store explicit anonymous credentials instead of the anonymous flag
        server.getFileTransferConfig().setAnonymous(false);
        WebDeploymentCredentialHelper.saveCredentials(server, "anonymous", "user@example.com", false);
      }

      // The flat list receives every saved server in file order, whether or not it later lands in
      // a group.
      myFlattenedServers.add(server);
      final FileTransferConfig fileTransferConfig = server.getFileTransferConfig();
      if (fileTransferConfig.isConfiguredWithSshConfig()) {
        server.loadDataFromSshConfigByInitialName(sshConfigManager);
        //imported SshConfig is already registered and Webserver is registered in SshConfigManager
      }
      else {
        // Servers not yet bound to an SSH configuration are bound here if they use SFTP.
        ensureSftpServersUseSshConfigs(server, sshConfigManager);
      }
    }
    sshConfigManager.handleNotifications(true);

    // Groups may be absent from the loaded state; then every server becomes a single entry below.
    if (state.groups != null) {
      for (GroupingInfo gi : state.groups) {
        List<String> serverNames = gi.myServerNames;
        // An empty group is kept as an empty entry and consumes no servers.
        if (serverNames.isEmpty()) {
          myGroupedServers.add(WebServerGroupingWrap.create(gi.myGroupName, new SmartList<>(), isProjectLevel, gi.myMayChangeLevel));
          continue;
        }

        //avoid inconsistent wrong grouping wrt renaming of servers
        //server is moved to the ungrouped section in case of such deserialization inconsistency
        final String firstName = gi.myServerNames.get(0);
        // Servers before the group's first name become single entries. If the name is never found,
        // the loop drains the queue and the group ends up empty.
        while (!namedServers.isEmpty() && !firstName.equals(namedServers.get(0).getFirst())) {
          Pair<String, WebServerConfig> pair = namedServers.remove(0);
          myGroupedServers.add(WebServerGroupingWrap.wrap(pair.getSecond()));
        }

        List<WebServerConfig> servers = new ArrayList<>();
        for (String name : serverNames) {
          // Matching stops at the first name that differs; with names [B, X] and queued servers
          // [B, C], the group gets only B and C stays queued for later groups or the trailing
          // singles.
          if (namedServers.isEmpty() || !name.equals(namedServers.get(0).getFirst())) {
            break;
          }
          Pair<String, WebServerConfig> pair = namedServers.remove(0);
          servers.add(pair.getSecond());
        }
        myGroupedServers.add(WebServerGroupingWrap.create(gi.myGroupName, servers, isProjectLevel, gi.myMayChangeLevel));
      }
    }

    // Servers claimed by no group are appended as single entries, keeping file order.
    for (Pair<String, WebServerConfig> tempWrap : namedServers) {
      myGroupedServers.add(WebServerGroupingWrap.wrap(tempWrap.second));
    }

    fireServersLoaded();
  }

  /**
   * Registers an SSH configuration from the server's host, port, credentials, auth type and key
   * file, then binds it; servers that are not SFTP or are already bound are left unchanged.
   */
  private void ensureSftpServersUseSshConfigs(WebServerConfig server, SshConfigManager sshConfigManager) {
    final FileTransferConfig fileTransferConfig = server.getFileTransferConfig();
    if (fileTransferConfig.getAccessType() == AccessType.SFTP && !fileTransferConfig.isConfiguredWithSshConfig()) {
      //older servers with sftp config that are not yet bound to an SshConfig
      final kotlin.Pair<Credentials, Boolean> fileTransferCredentialsAndMemoryOnly =
        WebDeploymentCredentialHelper.getCredentialsAndMemoryOnlyStatus(server, false);
      final Credentials fileTransferCredentials = fileTransferCredentialsAndMemoryOnly.getFirst();
      // With no stored credentials, both the username and the secret are null.
      final String username = fileTransferCredentials == null ? null : fileTransferCredentials.getUserName();
      final String passwordOrPassphrase = fileTransferCredentials == null ? null : fileTransferCredentials.getPasswordAsString();
      final AuthType authType = fileTransferConfig.getAuthType();
      // The stored secret becomes the password or the key passphrase by auth type; any other auth
      // type passes neither.
      String password = authType == AuthType.PASSWORD ? passwordOrPassphrase : null;
      String passphrase = authType == AuthType.KEY_PAIR ? passwordOrPassphrase : null;
      // A secret is marked for saving only when its credentials are not kept in memory only.
      final boolean savePassword = (authType == AuthType.PASSWORD && !fileTransferCredentialsAndMemoryOnly.getSecond());
      final boolean savePassphrase = (authType == AuthType.KEY_PAIR && !fileTransferCredentialsAndMemoryOnly.getSecond());
      // The first argument is true exactly when this manager belongs to a project.
      final SshConfig sshConfig = sshConfigManager.register(
        myProject != null,
        fileTransferConfig.getHost(),
        fileTransferConfig.getLiteralPort(),
        username, authType,
        password, passphrase,
        savePassword, savePassphrase,
        fileTransferConfig.getPrivateKeyFile(),
        server.getName());
      fileTransferConfig.setSshConfig(sshConfig);
    }
  }

  private void fireServersLoaded() {
    for (Listener listener : myListeners) {
      listener.serversLoaded();
    }
  }

  /**
   * The listener is removed from the list when the given disposable is disposed.
   */
  void addListener(Listener listener, Disposable disposable) {
    ContainerUtil.add(listener, myListeners, disposable);
  }

  @NotNull
  List<WebServerConfig> getServers() {
    // Read-only view backed by the live list, so later changes show through it.
    return Collections.unmodifiableList(myFlattenedServers);
  }

  @NotNull
  List<WebServerGroupingWrap> getGroupedServers() {
    return Collections.unmodifiableList(myGroupedServers);
  }


  /**
   * The server is bound to an SSH configuration before its data is loaded from it, then appended
   * as a single entry.
   */
  void addServer(@NotNull WebServerConfig serverConfig) {
    ensureSftpServersUseSshConfigs(serverConfig, SshConfigManager.getInstance(myProject));
    serverConfig.loadDataFromSshConfigById(myProject); //load known sensitive data and username from imported sshConfig
    myFlattenedServers.add(serverConfig);
    myGroupedServers.add(WebServerGroupingWrap.wrap(serverConfig));
  }

  /**
   * All of the group's servers are added to the flat list and the group as one entry, with
   * notifications collected across the whole batch.
   */
  void addGroup(@NotNull WebServerGroupingWrap wrap) {
    List<WebServerConfig> servers = wrap.getServers();
    SshConfigManager manager = SshConfigManager.getInstance(myProject);
    manager.startCollectingNotifications();
    for (WebServerConfig server : servers) {
      ensureSftpServersUseSshConfigs(server, manager);
      server.loadDataFromSshConfigById(myProject); //load known sensitive data and username from imported sshConfig
    }
    myFlattenedServers.addAll(servers);
    myGroupedServers.add(wrap);
    manager.handleNotifications(false);
  }

  /**
   * When group is null a new group is created from groupName and mayChangeLevel at the end of the
   * entries; otherwise those two arguments are unused and the server is appended to the given
   * group.
   */
  void addServerToSuitableGroup(@NotNull WebServerConfig server, @NotNull @NlsSafe String groupName, @Nullable WebServerGroupingWrap group,
                                boolean mayChangeLevel) {
    SshConfigManager manager = SshConfigManager.getInstance(myProject);
    manager.startCollectingNotifications();
    ensureSftpServersUseSshConfigs(server, SshConfigManager.getInstance(myProject));
    server.loadDataFromSshConfigById(myProject); //load known sensitive data and username from imported sshConfig
    if (group == null) {
      group = WebServerGroupingWrap.create(groupName, Collections.singletonList(server), server.isProjectLevel(), mayChangeLevel);
      myGroupedServers.add(group);
    }
    else {
      group.addServer(server);
    }
    myFlattenedServers.add(server);
    manager.handleNotifications(false);
  }

  boolean removeServer(@NotNull WebServerConfig serverConfig) {
    // Groups are searched only when the server was in the flat list; the result is true when it
    // was also found in an entry.
    if (myFlattenedServers.remove(serverConfig)) {
      for (WebServerGroupingWrap groupingWrap : myGroupedServers) {
        if (groupingWrap.isSingleServer()) {
          if (serverConfig.equals(groupingWrap.getAsSingleServer())) {
            // Returning right after removing from the list being iterated means the loop never
            // advances past the change.
            myGroupedServers.remove(groupingWrap);
            return true;
          }
        }
        else {
          if (groupingWrap.removeServer(serverConfig)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Listeners are not notified of this clearing.
   */
  void clearServersAndGroups() {
    myFlattenedServers.clear();
    myGroupedServers.clear();
  }

  interface Listener {
    void serversLoaded();
  }

  /**
   * Project-level instance, persisted in webServers.xml under the WebServers component name.
   */
  @com.intellij.openapi.components.State(name = "WebServers", storages = @Storage("webServers.xml"), allowLoadInTests = true)
  public static class ProjectInstance extends WebServersConfigManagerBaseImpl<WebServersConfigManagerBaseImpl.State> {
    public static ProjectInstance getInstance(@NotNull Project project) {
      return project.getService(ProjectInstance.class);
    }

    public ProjectInstance(@NotNull Project project) {
      super(project, true);
    }

    @Override
    protected State createState() {
      return new State();
    }
  }

  /**
   * Extends the base state with a raw XML element that is carried through saves unchanged.
   */
  public static class AppState extends State {
    /**
     * Don't use it, it is needed only to preserve options migrated from older configurations.
     */
    @Deprecated(forRemoval = true)
    @Tag("sftpAdvancedGlobalOptions")
    public Element mySftpAdvancedOptions = new Element("sftpAdvancedGlobalOptions");
  }

  /**
   * Application-level instance with no project; its servers are loaded with the project-level flag
   * off.
   */
  @com.intellij.openapi.components.State(name = "WebServers", storages = @Storage("webServers.xml"), allowLoadInTests = true, category = SettingsCategory.TOOLS)
  public static final class App extends WebServersConfigManagerBaseImpl<AppState> {
    /**
     * Returns the application's single service instance.
     */
    public static App getInstance() {
      return ApplicationManager.getApplication().getService(App.class);
    }

    // deployables that should be reauthenticated
    private final Collection<Deployable> myDeployablesToReauth = Collections.synchronizedSet(new HashSet<>());

    /**
     * Don't use it, it is needed only to preserve options migrated from older configurations.
     */
    @Deprecated(forRemoval = true)
    @Nullable
    private Element mySftpAdvancedOptions;

    public App() {
      super(null, false);
    }

    @Override
    protected AppState createState() {
      return new AppState();
    }

    @NotNull
    @Override
    public AppState getState() {
      // Adds the preserved element to the state built by the base class.
      final AppState appState = super.getState();
      appState.mySftpAdvancedOptions = mySftpAdvancedOptions;
      return appState;
    }

    @Override
    public void loadState(@NotNull AppState state) {
      super.loadState(state);
      // The element is taken only after the base load, including its listener notification, has
      // finished.
      mySftpAdvancedOptions = state.mySftpAdvancedOptions;
    }

    /**
     * Marks a deployable for reauthentication; the synchronized set lets these calls come from
     * different threads.
     */
    public void setDeployableToReauth(Deployable deployable) {
      myDeployablesToReauth.add(deployable);
    }

    public boolean shouldReauth(Deployable deployable) {
      return myDeployablesToReauth.contains(deployable);
    }

    public void noMoreReauth(Deployable deployable) {
      myDeployablesToReauth.remove(deployable);
    }

    void resetReauthCache() {
      myDeployablesToReauth.clear();
    }
  }
}
