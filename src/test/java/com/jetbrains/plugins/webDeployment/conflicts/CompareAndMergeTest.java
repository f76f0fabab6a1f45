/*
 * Runs compare, upload and download actions against a server that is a mounted local folder.
 * Dialogs, diff and merge windows are replaced by static test hooks that record requests and
 * return scripted answers. One test compares a local file with its remote copy. The other walks
 * the upload cases under content checking: no base revision, a target equal to its base, both
 * sides changed with the merge accepted then cancelled, a deleted target, and finally a download
 * of picked remote items.
 */
package com.jetbrains.plugins.webDeployment.conflicts;

import static com.jetbrains.plugins.webDeployment.actions.TransferActionsTest.perform;
import static com.jetbrains.plugins.webDeployment.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.*;

import com.intellij.diff.DiffManager;
import com.intellij.diff.merge.MergeResult;
import com.intellij.diff.merge.TextMergeRequest;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.TestSupport;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompareAndMergeTest {
  @AfterEach
  void resetHooks() {
    // The hooks are static, so leaving them set would leak scripted answers into later tests.
    Messages.setTestDialog(null);
    DiffManager.setTestMerge(null);
    DiffManager.setTestDiff(null);
  }

  @Test
  void compareWithRemoteCopy(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Project project = TestSupport.openProject(Files.createDirectories(dir.resolve("project")));
    try {
      TestSupport.addMountedServer(project, "mount", remote);
      Files.writeString(dir.resolve("project/a.txt"), "same");
      Files.writeString(remote.resolve("a.txt"), "same");
      List<SimpleDiffRequest> diffs = new ArrayList<>();
      DiffManager.setTestDiff(diffs::add);
      // Returning 0 answers any dialog with its first option.
      Messages.setTestDialog(message -> 0);
      // The action reads the project and the selected files from this map by these key names.
      Map<String, Object> data = Map.of("project", project, "virtualFileArray",
                                        new VirtualFile[]{LocalFileSystem.getInstance().findFileByNioFile(dir.resolve("project/a.txt"))});
      // The "With" variant is given the server name "mount"; equal contents produce a message
      // containing "identical" and open no diff.
      assertTrue(perform("Publish.CompareLocalVsRemoteWith", data, "mount").getContent().contains("identical"));
      Files.writeString(remote.resolve("a.txt"), "other");
      perform("Publish.CompareLocalVsRemote", data, null);
      // The diff opens asynchronously, so the test polls until the hook has recorded it.
      waitFor(() -> diffs.size() == 1);
      // Content index 1 is the remote side, which now holds "other".
      assertEquals("other", new String(diffs.get(0).getContents().get(1)));
      assertEquals("Compare with mount", diffs.get(0).getTitle());
    }
    finally {
      Disposer.dispose(project);
    }
  }

  @Test
  void mergeOnTransferWhenBothSidesChanged(@TempDir Path dir) throws Exception {
    Path remote = Files.createDirectories(dir.resolve("remote"));
    Path base = Files.createDirectories(dir.resolve("project"));
    Path local = base.resolve("a.txt");
    Files.writeString(local, "v1");
    Files.writeString(remote.resolve("a.txt"), "v1");
    Project project = TestSupport.openProject(base);
    try {
      WebServerConfig server = TestSupport.addMountedServer(project, "mount", remote);
      PublishConfig config = PublishConfig.getInstance(project);
      PublishConfig.State state = config.getState();
      // CHECK_CONTENT makes each upload compare local, remote and the recorded base revision
      // before overwriting.
      state.promptOnRemoteOverwrite = PublishConfig.PromptOnRemoteOverwrite.CHECK_CONTENT;
      config.loadState(state);
      List<TextMergeRequest> merges = new ArrayList<>();
      // A one-element array lets the lambda read an answer the test changes later to CANCEL.
      MergeResult[] answer = {MergeResult.LEFT};
      DiffManager.setTestMerge(request -> {
        merges.add(request);
        return answer[0];
      });
      // Questions starting with "Deployed file" get No and all others Yes; the deleted-target case
      // below depends on the No.
      Messages.setTestDialog(message -> message.startsWith("Deployed file") ? Messages.NO : Messages.YES);
      Map<String, Object> data = Map.of("project", project, "virtualFileArray", new VirtualFile[]{LocalFileSystem.getInstance().findFileByNioFile(local)});

      // No revision, equal contents: only a revision is recorded.
      assertTrue(perform("PublishGroup.Upload", data, "Upload to mount").getContent().contains("Up to date: 1"));
      // The first upload copied nothing but stored the common content v1 as the base revision for
      // this server.
      assertArrayEquals("v1".getBytes(), ProjectDeploymentRevisionTracker.getInstance(project).getBaseRevision(local.toString(), Deployable.create(server, project)).content);
      // The target still equals its base: a plain copy.
      Files.writeString(local, "v2");
      assertTrue(perform("PublishGroup.Upload", data, "Upload to mount").getContent().contains("Transferred: 1"));
      assertEquals("v2", Files.readString(remote.resolve("a.txt")));
      // Both changed: a merge of local, base and remote, accepted then cancelled.
      Files.writeString(local, "local");
      Files.writeString(remote.resolve("a.txt"), "remote");
      assertTrue(perform("PublishGroup.Upload", data, "Upload to mount").getContent().contains("Merged: 1"));
      // The merge receives local, base (v2 from the previous upload) and remote, in that order.
      assertEquals(List.of("local", "v2", "remote"), merges.get(0).getContents().stream().map(String::new).toList());
      answer[0] = MergeResult.CANCEL;
      // The remote changes again so the next upload sees both sides changed once more; the
      // cancelled merge counts as skipped by user.
      Files.writeString(remote.resolve("a.txt"), "remote2");
      assertTrue(perform("PublishGroup.Upload", data, "Upload to mount").getContent().contains("Skipped by user: 1"));
      // The target gone while a revision exists: the question, answered No.
      Files.delete(remote.resolve("a.txt"));
      assertTrue(perform("PublishGroup.Upload", data, "Upload to mount").getContent().contains("Skipped by user: 1"));
      // Because the question was answered No, the upload does not recreate the deleted target.
      assertFalse(Files.exists(remote.resolve("a.txt")));

      // J22: a download of items picked in the remote tree keeps the remote change without a merge.
      Files.writeString(remote.resolve("a.txt"), "picked");
      merges.clear();
      // The connection only resolves the remote path to a FileObject for the action's data and is
      // closed once the download is done.
      RemoteConnection connection = RemoteConnection.open(Deployable.create(server, project));
      FileObject item = connection.resolve(new WebServerConfig.RemotePath(remote.resolve("a.txt").toString()));
      perform("PublishGroup.Download", Map.of("project", project, "WebDeployment.Deployable", Deployable.create(server, project),
                                              "WebDeployment.RemoteItems", new FileObject[]{item}), "Download from mount");
      connection.close();
      assertEquals("picked", Files.readString(local));
      // The download overwrote the local file with the remote content and requested no merge.
      assertTrue(merges.isEmpty());
    }
    finally {
      Disposer.dispose(project);
    }
  }
}
