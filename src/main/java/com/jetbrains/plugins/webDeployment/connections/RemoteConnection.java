package com.jetbrains.plugins.webDeployment.connections;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

/**
 * An open connection to a server: a file of the server's file system, against which the remote
 * paths of Deployable.getRemotePath (absolute server paths, local paths for folder servers) resolve.
 */
public class RemoteConnection {
  private final @NotNull FileObject myRoot;

  public RemoteConnection(@NotNull FileObject root) {
    myRoot = root;
  }

  public @NotNull FileObject resolve(@NotNull WebServerConfig.RemotePath path) throws FileSystemException {
    return myRoot.resolveFile(path.path);
  }
}
