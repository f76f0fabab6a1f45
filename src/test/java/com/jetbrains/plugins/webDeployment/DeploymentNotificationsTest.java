/*
 * Drives the project's start-up deployment check through three states of the default server: none
 * at all, a name whose id matches no server, and a mounted server with an empty folder.
 * runActivity reruns the check and returns only the deployment warning added by that run. The
 * warning's "review" link opens the settings through a test dialog hook. The hook uses find to
 * reach the selected tab and the folder field, and sets a real folder there, so a last run of the
 * check reports nothing.
 */
package com.jetbrains.plugins.webDeployment;

import static org.junit.jupiter.api.Assertions.*;

import com.intellij.notification.Notification;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeploymentNotificationsTest {
  @Test
  void warnsOfMissingOrInvalidDefaultServer(@TempDir Path dir) throws Exception {
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("project")));
    try {
      assertNull(runActivity(project), "no default server: nothing to check");
      PublishConfig config = PublishConfig.getInstance(project);
      PublishConfig.State state = config.getState();
      state.defaultServerOrGroup.setName("gone");
      state.defaultServerOrGroup.setServerId("no-such-id");
      config.loadState(state);
      // loadState with the edited state makes the check see a default whose id resolves to no
      // server; the warning names it by its stored name.
      assertTrue(runActivity(project).getContent().contains("gone does not exist"));

      // Path.of("") leaves the mounted folder empty, which the check reports as invalid; the
      // helper also makes "broken" the default server.
      WebServerConfig server = TestSupport.addMountedServer(project, "broken", Path.of(""));
      Notification warning = runActivity(project);
      assertTrue(warning.getContent().contains("broken is not valid"));

      // The link opens the settings on the page asked for; the folder set there mends the server.
      Path remote = Files.createDirectories(dir.resolve("remote"));
      // The page is built and edited here instead of being shown to a user.
      ShowSettingsUtil.setTestDialog(page -> {
        JComponent component = page.createComponent();
        // Tab index 0 selected shows the link opened the page it asked for.
        assertEquals(0, ((JTabbedPane)find(component, JTabbedPane.class::isInstance, 0)).getSelectedIndex());
        ((JTextField)find(component, c -> c instanceof JLabel l && l.getText().equals("Folder"), 1)).setText(remote.toString());
        return true;
      });
      try {
        warning.clickLink("review");
      }
      finally {
        // Cleared in finally so a failing click cannot leave the hook answering later settings
        // dialogs.
        ShowSettingsUtil.setTestDialog(null);
      }
      // Read back by id from the manager, so the stored server is checked and not just the local
      // object.
      WebServerConfig mended = GroupedServersConfigManager.getInstance(project).findServer(server.getId());
      assertEquals(remote.toString(), mended.getFileTransferConfig().getMountedFolder());
      assertNull(runActivity(project), "a valid default server");
    }
    finally {
      Disposer.dispose(project);
    }
  }

  /** Runs the start-up check again (the project's state is set after open); returns its warning, if any. */
  private static Notification runActivity(Project project) throws InterruptedException {
    // Taking the count first lets the subList below skip warnings left by earlier runs.
    int shown = Notification.getShown().size();
    // runBlocking returns only when the suspending execute has finished, so its notification is
    // already shown.
    BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> new DeploymentNotificationsStartupActivity().execute(project, c));
    List<Notification> all = Notification.getShown();
    // Null when this run added no notification about the deployment configuration.
    return all.subList(shown, all.size()).stream().filter(n -> n.getContent().contains("deployment configuration")).findFirst()
      .orElse(null);
  }

  private static Component find(Container parent, Predicate<Component> wanted, int offset) {
    Component[] children = parent.getComponents();
    for (int i = 0; i < children.length; i++) {
      // The offset is applied among the siblings of the match, so offset 0 returns the match
      // itself; each child is tested before the search descends into it.
      if (wanted.test(children[i])) return children[i + offset];
      Component found = children[i] instanceof Container c ? find(c, wanted, offset) : null;
      if (found != null) return found;
    }
    return null;
  }
}
