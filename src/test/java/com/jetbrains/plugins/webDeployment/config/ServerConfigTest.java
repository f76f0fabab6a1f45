/*
 * Tests a project's grouped server manager, covering adding servers alone or into named groups,
 * removing them, and moving them to global level. It also checks how project state loaded next to
 * global servers is renamed or given new ids on clashes, while credentials, mappings and the
 * default server follow. Further tests load stored servers that predate SSH configs, and check
 * that project open syncs or creates SSH configs for global SFTP servers. Tests change the
 * app-level server list, so the fields snapshot it per test instance and @AfterEach loads it back.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.remote.AuthType;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.jetbrains.plugins.webDeployment.TestSupport;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.jetbrains.plugins.webDeployment.config.AccessType.*;
import static com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper.*;
import static org.junit.jupiter.api.Assertions.*;

class ServerConfigTest {
  /**
   * JUnit 5 creates a new instance per test method by default, so this snapshot is taken fresh
   * before each test.
   */
  private final WebServersConfigManagerBaseImpl.App myApp = WebServersConfigManagerBaseImpl.App.getInstance();
  private final WebServersConfigManagerBaseImpl.AppState mySavedApp = myApp.getState();

  @AfterEach
  void restoreGlobalServers() {
    myApp.loadState(mySavedApp);
  }

  static WebServerConfig named(AccessType type, String name, boolean projectLevel) {
    WebServerConfig server = PathMappingTest.server(type);
    server.setName(name);
    server.setIsProjectLevel(projectLevel);
    server.getFileTransferConfig().setHost(name + "-host");
    return server;
  }

  /**
   * Renders only project-level wraps: a single server as its name, a group as name plus member
   * names plus mayChangeLevel, e.g. "grp[b, c]true".
   */
  static String projectWraps(GroupedServersConfigManager manager) {
    return manager.getGroupedServers().stream().filter(WebServerGroupingWrap::isProjectLevel).map(w -> w.isSingleServer() ? w.getName()
      : w.getName() + w.getServers().stream().map(WebServerConfig::getName).toList() + w.mayChangeLevel()).toList().toString();
  }

  @Test
  void managesServersGroupsLevelsAndRepairsClashes(@TempDir Path dir) {
    Project project = TestSupport.openProject(dir);
    GroupedServersConfigManager manager = GroupedServersConfigManager.getInstance(project);
    // g is global while a and b are project-level; the level decides which group g can join.
    WebServerConfig a = named(FTP, "a", true), b = named(FTP, "b", true), g = named(FTP, "g", false);
    manager.addServer(a);
    manager.addServerToPredefinedGroup(b, "grp", true);
    manager.addServerToPredefinedGroup(named(FTP, "c", true), "grp", true);
    // The global g does not join the project group "grp"; the next assertion finds it in a
    // separate group named "grp 1".
    manager.addServerToPredefinedGroup(g, "grp", true);
    assertEquals("[a, grp[b, c]true]", projectWraps(manager));
    assertTrue(manager.getGroupedServers().stream().anyMatch(w -> w.getName().equals("grp 1") && w.getServers().contains(g)));

    // removeServer returns true only while the id is present; the second call finds nothing and
    // returns false.
    assertTrue(manager.removeServer(a.getId()));
    assertFalse(manager.removeServer(a.getId()));
    // Moving b flips it to global level, leaving grp with only c.
    manager.moveServer(manager.findServer(b.getId()));
    assertFalse(manager.findServer(b.getId()).isProjectLevel());
    // Here "b" is reused as a project group name, while a global server b now exists.
    manager.addServerToPredefinedGroup(named(FTP, "z", true), "b", true);
    assertEquals("[grp[c]true, b[z]true]", projectWraps(manager));

    // Clashes with global servers and groups: by name and id (g), by id only (y), by name only (group b).
    saveCredentials(g, "u", "p", false);
    PublishConfig config = PublishConfig.getInstance(project);
    config.setPathMappings(g.getId(), List.of(PathMappingTest.mapping("/l", "/d", null)));
    // The default target is set to group "b" through a getState/loadState round trip on
    // PublishConfig.
    PublishConfig.State options = config.getState();
    options.defaultServerOrGroup.setName("b");
    options.defaultServerOrGroup.setGroup(true);
    config.loadState(options);
    var instance = WebServersConfigManagerBaseImpl.ProjectInstance.getInstance(project);
    var state = instance.getState();
    WebServerConfig byId = named(FTP, "y", true);
    // byId takes b's id under its own name "y", so it clashes by id only.
    byId.setId(b.getId());
    // g.clone() keeps g's name and id, so it clashes by both.
    state.servers.addAll(List.of(g.clone(), byId));
    instance.loadState(state);

    // After loading, the project group b and the cloned g get " (project level)" appended, and y
    // keeps its name since only its id clashed.
    assertEquals("[grp[c]true, b (project level)[z]true, g (project level), y]", projectWraps(manager));
    WebServerConfig renamed = manager.getFlattenedServers().get(2);
    // Index 2 is the renamed project copy of g and index 3 is y; neither keeps a clashing id.
    assertFalse(List.of(g.getId(), b.getId()).contains(renamed.getId()) || b.getId().equals(manager.getFlattenedServers().get(3).getId()));
    // The credentials, mappings and default server name of the clashing items carry over to the
    // new id and name.
    assertEquals("p", getCredentials(renamed, false).getPasswordAsString());
    assertEquals(config.getPathMappings(g.getId()), config.getPathMappings(renamed.getId()));
    assertEquals("b (project level)", config.getDefaultServerOrGroupName());
    Disposer.dispose(project);
  }

  @Test
  void stateRoundTripKeepsGroupsAndBindsSftpServers(@TempDir Path dir) {
    Project project = TestSupport.openProject(dir);
    GroupedServersConfigManager manager = GroupedServersConfigManager.getInstance(project);
    manager.addServer(named(FTP, "a", true));
    // The last argument appears as mayChangeLevel in projectWraps: grp shows false and grp2 shows
    // true.
    manager.addServerToPredefinedGroup(named(FTP, "b", true), "grp", false);
    manager.addServerToPredefinedGroup(named(FTP, "c", true), "grp", false);
    manager.addServer(named(FTP, "d", true));
    manager.addServerToPredefinedGroup(named(FTP, "e", true), "grp2", true);
    var instance = WebServersConfigManagerBaseImpl.ProjectInstance.getInstance(project);
    var state = instance.getState();
    // An older stored SFTP server, not yet bound to an SSH config.
    WebServerConfig sftp = named(SFTP, "s", true), ftp = named(FTP, "f", true);
    // The credentials are saved under the server before loading, which later fills the created SSH
    // config.
    saveCredentials(sftp, "su", "sp", false);
    // Old anonymous servers: only plain FTP ones take explicit anonymous credentials.
    sftp.getFileTransferConfig().setAnonymous(true);
    ftp.getFileTransferConfig().setAnonymous(true);
    state.servers.addAll(List.of(sftp, ftp));
    instance.loadState(state);

    assertEquals("[a, grp[b, c]false, d, grp2[e]true, s, f]", projectWraps(manager));
    // Only the plain FTP server ends up with explicit anonymous credentials, user "anonymous".
    assertEquals("anonymous", getCredentials(ftp, false).getUserName());
    // Loading bound the SFTP server to a new SSH config carrying its host, user, password and the
    // save-password flag set.
    SshConfig ssh = SshConfigManager.getInstance(project).findCurrentData(manager.findServer(sftp.getId()).getFileTransferConfig().getSshConfigId());
    assertEquals(List.of("s-host", "su", "sp", true), Arrays.asList(ssh.getHost(), ssh.getUserName(), ssh.getPassword(), ssh.isSavePassword()));
    Disposer.dispose(project);
  }

  @Test
  void migratesSshConfigsBothWaysAtProjectOpen(@TempDir Path dir) {
    // The SSH config is registered with a null project, making it app-level like the global
    // servers below.
    SshConfig ssh = SshConfigManager.getInstance(null).register(false, "ssh-host", 22, "u", AuthType.PASSWORD, "p", null, true, false, null, "cfg");
    WebServerConfig bound = named(SFTP, "bound", false), dangling = named(SFTP, "dangling", false);
    bound.getFileTransferConfig().setSshConfig(ssh);
    dangling.getFileTransferConfig().setSshConfigId("gone");
    saveCredentials(dangling, "du", "dp", false);
    var state = myApp.getState();
    state.servers.addAll(List.of(bound, dangling));
    myApp.loadState(state);
    // The host is overwritten after loading, so the next assertion shows project open copying the
    // host back from the bound SSH config.
    bound.getFileTransferConfig().setHost("stale");

    Project project = TestSupport.openProject(dir);
    assertEquals("ssh-host", bound.getFileTransferConfig().getHost());
    // The unknown id was replaced by a newly created config built from the server's own host and
    // saved credentials.
    SshConfig made = SshConfigManager.getInstance(null).findCurrentData(dangling.getFileTransferConfig().getSshConfigId());
    assertEquals(List.of("dangling-host", "du", "dp"), Arrays.asList(made.getHost(), made.getUserName(), made.getPassword()));
    Disposer.dispose(project);
  }
}
