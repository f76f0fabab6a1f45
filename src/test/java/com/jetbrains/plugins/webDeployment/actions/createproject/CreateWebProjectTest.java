/*
 * Drives the create-web-project wizard with a test driver in two scenarios and checks the project
 * it opens. The first is a local-server scenario over an in-place server. The second is a
 * remote-server scenario that downloads from a mounted folder. run installs the driver, fires the
 * action from the welcome screen with only the project in its data, and then finds the new project
 * among the open ones by its base path. Inside the driver, next sets a combo box and presses Next,
 * find searches the current step's components, and select picks a tree row by name. roots flattens
 * the module's roots into strings, and resetHook disposes every open project, including the ones
 * the wizard opened.
 */
package com.jetbrains.plugins.webDeployment.actions.createproject;

import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ide.wizard.AbstractWizardEx;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.SourceFolder;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.TestSupport;
import com.jetbrains.plugins.webDeployment.actions.createproject.CreateProjectModel.Scenario;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.ExcludedPath;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.jetbrains.jps.model.java.JavaResourceRootType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreateWebProjectTest {
  @AfterEach
  void resetHook() {
    // The driver is static; clearing it keeps it from driving wizards in later tests.
    AbstractWizardEx.setTestDriver(null);
    // Disposes both the start project and the project the wizard opened.
    for (Project project : ProjectManager.getInstance().getOpenProjects()) Disposer.dispose(project);
  }

  @Test
  void localServerScenario(@TempDir Path dir) throws Exception {
    Path files = Files.createDirectories(dir.resolve("site/tmp"));
    Path tests = Files.createDirectories(dir.resolve("site/tests"));
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("start")));
    WebServerConfig server = new WebServerConfig();
    server.setId(WebServerConfig.getNextId());
    server.setName("in place");
    server.setIsProjectLevel(true);
    // An in-place server, so no folder or host is set.
    server.getFileTransferConfig().setAccessType(AccessType.IN_PLACE);
    GroupedServersConfigManager.getInstance(project).addServer(server);

    Project created = run(project, dir.resolve("site"), wizard -> {
      // The first combo box on the first step picks the scenario.
      next(wizard, find(wizard, JComboBox.class, null), Scenario.LocalServer);
      JFileChooser chooser = find(wizard, JFileChooser.class, null);
      // The chooser's current selection is what each button marks; site is chosen last and is the
      // selection when Next is pressed.
      chooser.setSelectedFile(files.toFile());
      find(wizard, AbstractButton.class, "excludeFolders").doClick();
      chooser.setSelectedFile(tests.toFile());
      find(wizard, AbstractButton.class, "testRoots").doClick();
      chooser.setSelectedFile(dir.resolve("site").toFile());
      next(wizard, null, null);
      next(wizard, find(wizard, JComboBox.class, null), server);
      // The only text field on this step takes the web path, checked as "/app" on the mapping.
      find(wizard, JTextField.class, null).setText("/app");
      next(wizard, null, null);
    });
    PublishConfig config = PublishConfig.getInstance(created);
    assertEquals("in place", config.getDefaultServerOrGroupName());
    DeploymentPathMapping mapping = config.getPathMappings(server.getId()).get(0);
    assertEquals(dir.resolve("site").toString(), mapping.getLocalPath());
    assertEquals("/app", mapping.getWebPath());
    // The excluded tmp folder is recorded as its local path, with the flag the local exclusions in
    // these tests carry.
    assertEquals(List.of(new ExcludedPath(files.toString(), true)), config.getExcludedPaths(server.getId()));
    // Test roots come before excluded ones because roots lists source folders first.
    assertEquals(List.of("file://" + tests + " test", "file://" + files + " excluded"), roots(created));
  }

  @Test
  void remoteScenarioOnMountedFolder(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    // Each file's content is its own relative path, so a downloaded file shows where it came from.
    for (String file : List.of("site/index.html", "site/cache/c.txt", "site/lib/l.txt", "site/res/r.txt", "other/o.txt")) {
      Files.createDirectories(remote.resolve(file).getParent());
      Files.writeString(remote.resolve(file), file);
    }
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("start")));
    WebServerConfig server = TestSupport.addMountedServer(project, "mount", remote);
    // One remote exclusion lies under the chosen root /site and one outside it.
    PublishConfig.getInstance(project).setExcludedPaths(server.getId(), List.of(new ExcludedPath("/site/cache", false),
                                                                               new ExcludedPath("/other", false)));
    Path local = dir.resolve("local");

    Project created = run(project, local, wizard -> {
      next(wizard, find(wizard, JComboBox.class, null), Scenario.RemoteServer);
      find(wizard, JTextField.class, null).setText(local.toString());
      next(wizard, null, null);
      // This step's combo box sets the auto-upload state, checked as ALWAYS below.
      next(wizard, find(wizard, JComboBox.class, null), PublishConfig.AutoUploadState.ALWAYS);
      JComboBox<?> servers = find(wizard, JComboBox.class, null);
      // The server is picked by name because the combo box can list other servers.
      for (int i = 0; i < servers.getItemCount(); i++) {
        if (((WebServerConfig)servers.getItemAt(i)).getName().equals("mount")) servers.setSelectedIndex(i);
      }
      next(wizard, null, null);
      JTree tree = find(wizard, JTree.class, null);
      // Selecting and expanding site brings its children into rows, so lib and res can be found.
      select(tree, "site");
      select(tree, "lib");
      find(wizard, AbstractButton.class, "excludeFolders").doClick();
      select(tree, "res");
      find(wizard, AbstractButton.class, "resourceRoots").doClick();
      // site is selected again last; it becomes the deploy root, which gives the mapping "/site".
      select(tree, "site");
      next(wizard, null, null);
      next(wizard, null, null);
    });
    PublishConfig config = PublishConfig.getInstance(created);
    assertEquals(PublishConfig.AutoUploadState.ALWAYS, config.getAutoUploadState());
    assertEquals("/site", config.getPathMappings(server.getId()).get(0).getDeployPath());
    // The exclusion under the root got a local twin, the unrelated one is gone, the marked folder is excluded.
    assertEquals(List.of(new ExcludedPath("/site/cache", false), new ExcludedPath(local.resolve("cache").toString(), true),
                         new ExcludedPath("/site/lib", false)),
                 config.getExcludedPaths(server.getId()));
    assertEquals(List.of("file://" + local.resolve("res") + " resource", "file://" + local.resolve("lib") + " excluded"), roots(created));
    // The download ends with its balloon; taken here, so no later test waits on it.
    for (int i = 0; i < 100 && !Notification.getShown().removeIf(n -> n.getTitle().startsWith("Download")); i++) Thread.sleep(100);
    assertEquals("site/index.html", Files.readString(local.resolve("index.html")));
    // Excluded folders, remote cache and local lib, are not downloaded.
    assertFalse(Files.exists(local.resolve("cache")));
    assertFalse(Files.exists(local.resolve("lib")));
  }

  /** The new project's module roots: each source folder with its kind, then each excluded folder. */
  private static List<String> roots(Project project) {
    // Only the first module's first content entry is read.
    ContentEntry entry = ModuleRootManager.getInstance(ModuleManager.getInstance(project).getModules()[0]).getContentEntries()[0];
    List<String> roots = new ArrayList<>();
    for (SourceFolder folder : entry.getSourceFolders()) {
      // The test flag is checked before the resource type, and any other source folder gets no
      // suffix.
      roots.add(folder.getUrl() + (folder.isTestSource() ? " test" : folder.getRootType() == JavaResourceRootType.RESOURCE ? " resource" : ""));
    }
    for (String url : entry.getExcludeFolderUrls()) roots.add(url + " excluded");
    return roots;
  }

  private static Project run(Project project, Path local, Consumer<AbstractWizardEx> driver) {
    AbstractWizardEx.setTestDriver(driver);
    ActionManager manager = ActionManager.getInstance();
    manager.performAction(manager.getAction("WebDeployment.CreateWebProject"),
                          new AnActionEvent(id -> CommonDataKeys.PROJECT.getName().equals(id) ? project : null, "WelcomeScreen", false));
    for (Project open : ProjectManager.getInstance().getOpenProjects()) {
      if (local.toString().equals(open.getBasePath())) return open;
    }
    // fail throws, and its generic return type lets it stand as the method's result.
    return fail("no project at " + local);
  }

  /** Sets the combo box (when given) as a user would, then presses Next. */
  private static void next(AbstractWizardEx wizard, JComboBox<?> combo, Object item) {
    if (combo != null) combo.setSelectedItem(item);
    // doNextAction returns false when the step refuses to advance, which fails the test at that
    // step.
    assertTrue(wizard.doNextAction());
  }

  private static void select(JTree tree, String name) {
    for (int i = 0; i < tree.getRowCount(); i++) {
      // A TreePath renders as "[..., last]", so this matches a row whose last node's text ends
      // with "/" plus the name, as in "/site/lib]".
      if (tree.getPathForRow(i).toString().endsWith("/" + name + "]")) {
        tree.setSelectionRow(i);
        // Expanding makes the row's children visible as rows for the next select.
        tree.expandRow(i);
        return;
      }
    }
    fail(name);
  }

  private static <T> T find(Object from, Class<T> type, String text) {
    // A wizard is searched from its current step's component; anything else must already be a
    // Component.
    Component component = from instanceof AbstractWizardEx wizard ? wizard.getCurrentStep().getComponent() : (Component)from;
    // When text is given the match is cast to AbstractButton, so text is only used when searching
    // for buttons.
    if (type.isInstance(component) && (text == null || text.equals(((AbstractButton)component).getText()))) return type.cast(component);
    if (component instanceof Container container) {
      for (Component child : container.getComponents()) {
        T found = find(child, type, text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
