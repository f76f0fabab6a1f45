package com.jetbrains.plugins.webDeployment.config;

import com.intellij.credentialStore.Credentials;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentialsHolder;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import java.util.Objects;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A server bound to the project it is used from: the target of transfers and connections. */
public class Deployable implements Cloneable {
  /**
   * Not final only so that clone can give the copy its own server.
   */
  private WebServerConfig myServer;
  @Nullable private final Project myProject;

  protected Deployable(@NotNull WebServerConfig server, @Nullable Project project) {
    myServer = server;
    myProject = project;
  }

  @NotNull
  public static Deployable create(@NotNull WebServerConfig server, @Nullable Project project) {
    return new Deployable(server, project);
  }

  @NotNull
  public WebServerConfig computeWebServerConfig() {
    return myServer;
  }

  @Nullable
  public Project getProject() {
    return myProject;
  }

  @NlsSafe
  public String getName() {
    return myServer.getName();
  }

  @NotNull
  public AccessType getAccessType() {
    return myServer.getAccessType();
  }

  public boolean isCaseSensitive() {
    return myServer.isCaseSensitive();
  }

  @Nls
  @Nullable
  public String validateFast() {
    return myServer.getFileTransferConfig().validateFast();
  }

  /** Paths of folder servers are shown as local paths; remote paths as they are. */
  @NlsSafe
  public String getPresentablePath(String path) {
    // Folder servers get OS-specific separators. Protocol paths are shown exactly as they are.
    return getAccessType().isProtocolBased() ? path : FileUtil.toSystemDependentName(path);
  }

  @NlsSafe
  public String getPresentablePath(@NotNull FileObject file) {
    return getRemotePath(file).path;
  }

  /** The path mappings work with: the server path, or the local path for folder servers. */
  @NotNull
  public WebServerConfig.RemotePath getRemotePath(@NotNull FileObject file) {
    // For folder servers this is the file's local path, so mappings compare it against local
    // folders, not server paths.
    return new WebServerConfig.RemotePath(getAccessType().isProtocolBased() ? file.getName().getPath()
                                                                             : DeploymentPathUtils.getLocalPath(file));
  }

  /** Fills the server's own connection data and stored credentials in (servers not bound to an SSH config). */
  public void copyToCredentials(@NotNull RemoteCredentialsHolder credentials) {
    FileTransferConfig config = myServer.getFileTransferConfig();
    credentials.setHost(config.getHost());
    // getPort falls back to the access type's default when no port is stored: an SFTP server with
    // port 0 gives 22.
    credentials.setPort(config.getPort());
    credentials.setAuthType(config.getAuthType());
    credentials.setPrivateKeyFile(config.getPrivateKeyFile());
    Credentials stored = WebDeploymentCredentialHelper.getCredentials(myServer, false);
    // Without stored credentials, the user name and secrets keep whatever the holder already had.
    if (stored != null) {
      credentials.setUserName(stored.getUserName());
      // The stored secret is the key's passphrase for key-pair login, else the password.
      if (config.getAuthType() == AuthType.KEY_PAIR) {
        credentials.setPassphrase(stored.getPasswordAsString());
      }
      else {
        credentials.setPassword(stored.getPasswordAsString());
      }
    }
  }

  /** A copy with its own server settings, so later edits of the server do not change it. */
  @Override
  public Deployable clone() {
    try {
      Deployable copy = (Deployable)super.clone();
      // Only the server is cloned. The project is shared with the original.
      copy.myServer = myServer.clone();
      return copy;
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Deployable that = (Deployable)o;
    // Projects are compared by identity and servers by equals, so a clone equals its original
    // until its server is changed.
    return myProject == that.myProject && myServer.equals(that.myServer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myServer, myProject);
  }
}
