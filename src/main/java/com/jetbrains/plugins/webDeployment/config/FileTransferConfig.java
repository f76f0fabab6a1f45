package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remote.AuthType;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.plugins.webDeployment.WDBundle;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The connection settings of a server; user names and passwords live in the password store. */
@Tag("fileTransfer")
public class FileTransferConfig implements Cloneable {
  /**
   * A new config defaults to SFTP with password login.
   */
  private AccessType myAccessType = AccessType.SFTP;
  private String myHost;
  // 0 means the access type's default port.
  private int myPort;
  private String myRootFolder;
  private String myMountedFolder;
  private AuthType myAuthType = AuthType.PASSWORD;
  private String myPrivateKeyFile;
  private boolean myAnonymous;
  // The bound SSH config: its id and the name it had when bound (found again by it on load).
  private String mySshConfigId;
  private String mySshConfigName;

  @Attribute("accessType")
  @NotNull
  public AccessType getAccessType() {
    return myAccessType;
  }

  public void setAccessType(@NotNull AccessType accessType) {
    myAccessType = accessType;
  }

  @Attribute("host")
  public String getHost() {
    return myHost;
  }

  public void setHost(String host) {
    myHost = host;
  }

  @Attribute("port")
  public int getLiteralPort() {
    return myPort;
  }

  public void setLiteralPort(int port) {
    myPort = port;
  }

  @Transient
  public int getPort() {
    // Any stored value not above zero gives the default port. For example, SFTP with 0 gives 22,
    // and MOUNT or IN_PLACE give 0.
    return myPort > 0 ? myPort : myAccessType.getDefaultPort();
  }

  @Attribute("rootFolder")
  public String getRootFolder() {
    return myRootFolder;
  }

  public void setRootFolder(String rootFolder) {
    myRootFolder = rootFolder;
  }

  @Attribute("mountedFolder")
  public String getMountedFolder() {
    return myMountedFolder;
  }

  public void setMountedFolder(String mountedFolder) {
    myMountedFolder = mountedFolder;
  }

  @Attribute("authType")
  @NotNull
  public AuthType getAuthType() {
    return myAuthType;
  }

  public void setAuthType(@NotNull AuthType authType) {
    myAuthType = authType;
  }

  @Attribute("privateKeyFile")
  public String getPrivateKeyFile() {
    return myPrivateKeyFile;
  }

  public void setPrivateKeyFile(String privateKeyFile) {
    myPrivateKeyFile = privateKeyFile;
  }

  /** Old configs only: anonymous login, replaced by explicit credentials on load. */
  @Attribute("anonymous")
  public boolean isAnonymous() {
    return myAnonymous;
  }

  public void setAnonymous(boolean anonymous) {
    myAnonymous = anonymous;
  }

  @Attribute("sshConfigId")
  public String getSshConfigId() {
    return mySshConfigId;
  }

  public void setSshConfigId(String sshConfigId) {
    mySshConfigId = sshConfigId;
  }

  @Attribute("sshConfig")
  public String getSshConfigName() {
    return mySshConfigName;
  }

  @Transient
  public boolean isConfiguredWithSshConfig() {
    // Binding is decided by the id alone; a stored name without an id does not count.
    return mySshConfigId != null;
  }

  /** The id of the bound SSH config, null when the server keeps its own connection data. */
  @Transient
  @Nullable
  public String getSshPresentableId() {
    return mySshConfigId;
  }

  /** Binds to an SSH config (null unbinds) and takes its connection data. */
  public void setSshConfig(@Nullable SshConfig sshConfig) {
    // Unbinding clears only the id and the name. Host, port, auth type and key file keep the
    // values last taken from the config.
    if (sshConfig == null) {
      mySshConfigId = null;
      mySshConfigName = null;
      return;
    }
    mySshConfigId = sshConfig.getId();
    mySshConfigName = sshConfig.getName();
    myHost = sshConfig.getHost();
    myPort = sshConfig.getPort();
    myAuthType = sshConfig.getAuthType();
    myPrivateKeyFile = sshConfig.getPrivateKeyFile();
  }

  /** Checks the settings without connecting: null when usable, else the problem. */
  @Nls
  @Nullable
  public String validateFast() {
    // Protocol types need a non-blank host and a port in 0..65535, where 0 means the default port.
    // MOUNT needs a folder, and IN_PLACE needs nothing. The root folder is never checked here.
    if (myAccessType.isProtocolBased()) {
      if (StringUtil.isEmptyOrSpaces(myHost)) {
        return WDBundle.message("validation.host.not.specified");
      }
      if (myPort < 0 || myPort > 65535) {
        return WDBundle.message("validation.port.invalid", myPort);
      }
    }
    else if (myAccessType == AccessType.MOUNT && StringUtil.isEmptyOrSpaces(myMountedFolder)) {
      return WDBundle.message("validation.mounted.folder.not.specified");
    }
    return null;
  }

  @Override
  public FileTransferConfig clone() {
    try {
      // Every field is immutable, so a shallow copy is independent.
      return (FileTransferConfig)super.clone();
    }
    catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FileTransferConfig that)) return false;
    // The SSH config name is left out, so two configs bound to the same id are equal even when
    // their stored names differ.
    return myPort == that.myPort && myAnonymous == that.myAnonymous && myAccessType == that.myAccessType &&
           myAuthType == that.myAuthType && Objects.equals(myHost, that.myHost) && Objects.equals(myRootFolder, that.myRootFolder) &&
           Objects.equals(myMountedFolder, that.myMountedFolder) && Objects.equals(myPrivateKeyFile, that.myPrivateKeyFile) &&
           Objects.equals(mySshConfigId, that.mySshConfigId);
  }

  @Override
  public int hashCode() {
    // These fields are a subset of those in equals, so equal configs always hash alike.
    return Objects.hash(myAccessType, myHost, myPort, myRootFolder, myMountedFolder);
  }
}
