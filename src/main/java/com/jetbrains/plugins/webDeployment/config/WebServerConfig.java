package com.jetbrains.plugins.webDeployment.config;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.config.unified.SshConfigManager;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;

import java.util.Objects;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A deployment server: name, id, web URL and connection settings. */
@Tag("webServer")
public class WebServerConfig implements Mappable, Cloneable {
  private String myId;
  private String myName;
  private String myUrl;
  private FileTransferConfig myFileTransferConfig = new FileTransferConfig();
  // Which manager holds the server; not stored, set again on load.
  private boolean myProjectLevel;

  /**
   * Needed by the XML serializer, which builds the object before filling it from the stored
   * attributes.
   */
  public WebServerConfig() {
  }

  /** A fresh id; random, so ids never repeat across sessions or machines. */
  @NotNull
  public static String getNextId() {
    return UUID.randomUUID().toString();
  }

  @Attribute("id")
  public String getId() {
    return myId;
  }

  public void setId(String id) {
    myId = id;
  }

  @Attribute("name")
  public String getName() {
    return myName;
  }

  public void setName(String name) {
    myName = name;
  }

  @Attribute("url")
  public String getUrl() {
    return myUrl;
  }

  public void setUrl(String url) {
    myUrl = url;
  }

  @Tag("fileTransfer")
  @NotNull
  public FileTransferConfig getFileTransferConfig() {
    return myFileTransferConfig;
  }

  @Transient
  public boolean isProjectLevel() {
    return myProjectLevel;
  }

  public void setIsProjectLevel(boolean projectLevel) {
    myProjectLevel = projectLevel;
  }

  @Override
  @Transient
  @NotNull
  public AccessType getAccessType() {
    return myFileTransferConfig.getAccessType();
  }

  public boolean needsTransfer() {
    return getAccessType().needsTransfer();
  }

  /** Remote servers are taken as case sensitive; folders follow the local file system. */
  @Override
  @Transient
  public boolean isCaseSensitive() {
    return getAccessType().isProtocolBased() || SystemInfo.isFileSystemCaseSensitive;
  }

  @Override
  public String getFullPath(String relativePath) {
    // Protocol-based servers resolve from the remote root; an empty or null root is joined as "/".
    if (getAccessType().isProtocolBased()) {
      String root = myFileTransferConfig.getRootFolder();
      return DeploymentPathUtils.join(StringUtil.isEmpty(root) ? "/" : root, relativePath);
    }
    // Folder access joins onto the mounted folder; a null folder is joined as an empty string.
    return DeploymentPathUtils.join(StringUtil.notNullize(myFileTransferConfig.getMountedFolder()), relativePath);
  }

  /** Takes the current data of the bound SSH config, if it still exists. */
  public void loadDataFromSshConfig(@NotNull SshConfigManager sshConfigManager) {
    String id = myFileTransferConfig.getSshConfigId();
    // With no bound id, or an id the manager no longer knows, the stored copy of the SSH config
    // stays as it is.
    SshConfig sshConfig = id == null ? null : sshConfigManager.findCurrentData(id);
    if (sshConfig != null) {
      myFileTransferConfig.setSshConfig(sshConfig);
    }
  }

  /** On load the bound config is found by the name it had when bound, since its id may differ now. */
  public void loadDataFromSshConfigByInitialName(@NotNull SshConfigManager sshConfigManager) {
    String name = myFileTransferConfig.getSshConfigName();
    SshConfig sshConfig = name == null ? null : sshConfigManager.findConfigByName(name);
    if (sshConfig != null) {
      myFileTransferConfig.setSshConfig(sshConfig);
    }
    else {
      // No config by the bound name, so fall back to the id.
      loadDataFromSshConfig(sshConfigManager);
    }
  }

  public void loadDataFromSshConfigById(@Nullable Project project) {
    loadDataFromSshConfig(SshConfigManager.getInstance(project));
  }

  @Override
  public WebServerConfig clone() {
    try {
      WebServerConfig copy = (WebServerConfig)super.clone();
      // super.clone shares this field, so without a copy of its own, edits to the clone would
      // change this server's transfer settings.
      copy.myFileTransferConfig = myFileTransferConfig.clone();
      return copy;
    }
    catch (CloneNotSupportedException e) {
      // Cannot happen, since the class implements Cloneable.
      throw new AssertionError(e);
    }
  }

  /** Equal settings make equal servers; the level is where a server is kept, not what it is. */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof WebServerConfig that)) return false;
    return Objects.equals(myId, that.myId) && Objects.equals(myName, that.myName) && Objects.equals(myUrl, that.myUrl) &&
           myFileTransferConfig.equals(that.myFileTransferConfig);
  }

  @Override
  public int hashCode() {
    // Uses id and name only, a subset of what equals compares, so equal servers still hash equal.
    // Changing the id or name of a server kept in a hash set or used as a map key makes it
    // unreachable there.
    return Objects.hash(myId, myName);
  }

  @Override
  public String toString() {
    return "WebServerConfig{" + myName + ", " + myId + ", " + getAccessType() + "}";
  }

  /**
   * A path string with a type of its own; equality and hash follow the string, and two null paths
   * are equal.
   */
  public static final class RemotePath {
    public final String path;

    public RemotePath(String path) {
      this.path = path;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof RemotePath that && Objects.equals(path, that.path);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(path);
    }

    @Override
    public String toString() {
      return path;
    }
  }
}
