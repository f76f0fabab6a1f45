/*
 * Tests how a project's path mappings translate between local paths, server deploy paths and web
 * paths, for an SFTP server with a root folder and for a mounted-folder server. Static helpers
 * build mappings and servers that other test classes reuse. Each test opens a project in a temp
 * folder and registers mappings and exclusions in PublishConfig under the server's id. It then
 * queries nearest mappings in both directions and disposes the project at the end.
 */
package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.jetbrains.plugins.webDeployment.TestSupport;
import org.apache.commons.vfs2.FileObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getLocalFile;
import static org.junit.jupiter.api.Assertions.*;

class PathMappingTest {
  /**
   * Builds a mapping from its three paths; the tests pass a null web path where no web mapping is
   * needed.
   */
  static DeploymentPathMapping mapping(String local, String deploy, String web) {
    DeploymentPathMapping m = new DeploymentPathMapping();
    m.setLocalPath(local);
    m.setDeployPath(deploy);
    m.setWebPath(web);
    return m;
  }

  static WebServerConfig server(AccessType type) {
    WebServerConfig s = new WebServerConfig();
    // Each server gets a fresh id because PublishConfig keys mappings and exclusions by server id;
    // two servers sharing an id would share them.
    s.setId(WebServerConfig.getNextId());
    s.getFileTransferConfig().setAccessType(type);
    return s;
  }

  static WebServerConfig.RemotePath remote(String path) {
    return new WebServerConfig.RemotePath(path);
  }

  @Test
  void protocolServerMapsBothWaysWithExclusions(@TempDir Path dir) throws Exception {
    Project project = TestSupport.openProject(dir);
    String base = project.getBasePath();
    WebServerConfig sftp = server(AccessType.SFTP);
    sftp.getFileTransferConfig().setRootFolder("/var/www");
    // sub's relative deploy path "other" resolves under the root folder, not under top's "/site":
    // base/sub/a maps to /var/www/other/a.
    DeploymentPathMapping top = mapping(base, "/site", "/app"), sub = mapping(base + "/sub", "other", null);
    PublishConfig config = PublishConfig.getInstance(project);
    config.setPathMappings(sftp.getId(), List.of(top, sub));
    config.setExcludedPaths(sftp.getId(), List.of(new ExcludedPath(base + "/tmp", true), new ExcludedPath("/site/cache", false)));

    // The same local path base/sub/a yields the deeper mapping sub with one flag combination and
    // top with another, so the flags change which candidate wins.
    assertSame(sub, config.getNearestMappingForLocal(base + "/sub/a", true, true, false, sftp).first);
    assertEquals("/var/www/other/a", sub.mapToDeployPath(base + "/sub/a", sftp).path);
    assertSame(top, config.getNearestMappingForLocal(base + "/sub/a", false, false, true, sftp).first);
    // The project base itself matches no mapping with the first flag set, yet matches top when
    // only the second flag is true.
    assertNull(config.getNearestMappingForLocal(base, true, true, false, sftp).first);
    assertSame(top, config.getNearestMappingForLocal(base, false, true, false, sftp).first);
    // base + "2/x" shares base's characters as a prefix but is not inside it, so matching is by
    // path segments, not raw string prefix.
    assertNull(config.getNearestMappingForLocal(base + "2/x", false, true, false, sftp).first);
    // The extra trailing true makes the second element report exclusion: base/tmp/x lies under the
    // excluded local path base/tmp.
    assertTrue(config.getNearestMappingForLocal(base + "/tmp/x", false, true, false, sftp, true).second);

    var back = config.getNearestMappingDeploy2Local(remote("/var/www/other/d/e"), false, sftp);
    assertSame(sub, back.first);
    assertEquals(base + "/sub/d/e", back.second);
    // /var/www/sites starts with top's deploy folder /var/www/site but is a sibling of it, so no
    // mapping applies.
    assertNull(config.getNearestMappingDeploy2Local(remote("/var/www/sites"), false, sftp).first);
    assertTrue(top.isChildForDeployPath(getLocalFile("/var/www").getName(), true, sftp));
    assertEquals("/app/x/y.html", top.mapToWebPath(base + "/x/y.html"));
    // The web path is matched without regard to case: "/APP/x" goes back through top's "/app" to
    // base/x.
    assertEquals(base + "/x", top.mapWebToLocalPath("/APP/x"));

    // Index 1 is the remote exclusion "/site/cache", kept in the order the list was set.
    ExcludedPath excluded = config.getExcludedPaths(sftp.getId()).get(1);
    // The exclusion is taken relative to the root folder, so it covers /var/www/site/cache/f but
    // not the sibling /var/www/site/cached.
    assertTrue(excluded.isParentForRemotePath(remote("/var/www/site/cache/f"), sftp));
    assertFalse(excluded.isParentForRemotePath(remote("/var/www/site/cached"), sftp));
    Disposer.dispose(project);
  }

  @Test
  void mountedFolderServerMapsBothWays(@TempDir Path dir, @TempDir Path r) throws Exception {
    Project project = TestSupport.openProject(dir);
    String base = project.getBasePath();
    WebServerConfig mount = server(AccessType.MOUNT);
    mount.getFileTransferConfig().setMountedFolder(r.toString());
    DeploymentPathMapping m = mapping(base, "/site", null);
    PublishConfig config = PublishConfig.getInstance(project);
    config.setPathMappings(mount.getId(), List.of(m));
    Deployable deployable = Deployable.create(mount, project);

    String remotePath = r.resolve("site/d/f.txt").toString();
    // For a mount the deploy path "/site" resolves under the mounted folder r, so base/d/f.txt
    // maps to r/site/d/f.txt.
    assertEquals(remotePath, m.mapToDeployPath(base + "/d/f.txt", mount).path);
    FileObject file = getLocalFile(remotePath);
    var back = config.getNearestMappingDeploy2Local(file, true, deployable);
    assertEquals(List.of(m, base + "/d/f.txt"), List.of(back.first, back.second));
    // The mount root r lies above m's deploy folder, so it has no nearest mapping of its own.
    assertNull(config.getNearestMappingDeploy2Local(getLocalFile(r.toString()), false, deployable).first);
    // From the same root, the child query still lists m together with its deploy folder r/site.
    var children = config.getChildMappingsDeploy2Local(getLocalFile(r.toString()), deployable);
    assertEquals(List.of(m), children.first);
    assertEquals(r.resolve("site").toString(), children.second.get(0).path);

    ExcludedPath excluded = new ExcludedPath("/site/d", false);
    // For the same file the boolean flips the answer: true when passing false, false when passing
    // true.
    assertTrue(excluded.isParentForRemotePath(file.getName(), false, mount));
    assertFalse(excluded.isParentForRemotePath(file.getName(), true, mount));
    Disposer.dispose(project);
  }
}
