package com.jetbrains.plugins.webDeployment;

import com.intellij.idea.Main;
import com.intellij.openapi.project.Project;
import com.intellij.ultimate.PluginVerifier;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Shared set-up for the tests: a licensed stand-in host, a project, a mounted-folder server. */
public final class TestSupport {
  private TestSupport() {
  }

  /** Opens the folder as a project the way the host does; the tests begin behind the edition check. */
  public static Project openProject(Path dir) {
    // Set before opening, so the project opens past the edition check.
    PluginVerifier.setLicensedForTests(true);
    return Main.openProject(dir);
  }

  /**
   * Adds a project-level server over the local folder {@code remoteRoot}, maps the project's base folder to the
   * server's root "/" and makes it the default server.
   */
  public static WebServerConfig addMountedServer(Project project, String name, Path remoteRoot) {
    WebServerConfig server = new WebServerConfig();
    // Each call takes a fresh id, so several servers in one project keep apart.
    server.setId(WebServerConfig.getNextId());
    server.setName(name);
    server.setIsProjectLevel(true);
    server.getFileTransferConfig().setAccessType(AccessType.MOUNT);
    server.getFileTransferConfig().setMountedFolder(remoteRoot.toString());
    GroupedServersConfigManager.getInstance(project).addServer(server);
    DeploymentPathMapping mapping = new DeploymentPathMapping();
    mapping.setLocalPath(project.getBasePath());
    mapping.setDeployPath("/");
    PublishConfig config = PublishConfig.getInstance(project);
    config.setPathMappings(server.getId(), List.of(mapping));
    // The default is changed on the state and handed back through loadState, as the config takes
    // it.
    PublishConfig.State state = config.getState();
    state.defaultServerOrGroup.setName(name);
    state.defaultServerOrGroup.setServerId(server.getId());
    config.loadState(state);
    return server;
  }

  /**
   * Polls up to 200 times at 50 ms, about 10 s. The final assertion fails the test if the
   * condition never held.
   */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  /** The first component of the type at or below the given one. */
  public static <T> T find(Component component, Class<T> type) {
    // The given component is tested first, then its children depth-first; null when none matches.
    if (type.isInstance(component)) return type.cast(component);
    for (Component child : component instanceof Container c ? c.getComponents() : new Component[0]) {
      T found = find(child, type);
      if (found != null) return found;
    }
    return null;
  }
}
