package com.jetbrains.plugins.webDeployment.config;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/** How a server's files are reached. */
public enum AccessType {
  FTP("FTP", true, true, 21),
  FTPS("FTPS", true, true, 21),
  SFTP("SFTP", true, true, 22),
  /**
   * These are the protocols' standard ports: FTPS shares port 21 with FTP, and WebDAV uses the
   * HTTP port 80.
   */
  WEBDAV("WebDAV", true, true, 80),
  // A local folder or one mounted from the server: plain file copies, no protocol.
  MOUNT("Local or mounted folder", false, true, 0),
  // The project's files are served where they are, so nothing is transferred.
  IN_PLACE("In place", false, false, 0);

  private final String myTitle;
  private final boolean myProtocolBased;
  private final boolean myNeedsTransfer;
  private final int myDefaultPort;

  AccessType(String title, boolean protocolBased, boolean needsTransfer, int defaultPort) {
    myTitle = title;
    myProtocolBased = protocolBased;
    myNeedsTransfer = needsTransfer;
    myDefaultPort = defaultPort;
  }

  @Nls
  @NotNull
  public String getTitle() {
    return myTitle;
  }

  /** False for local, mounted and in-place folders, whose paths are local file-system paths. */
  public boolean isProtocolBased() {
    return myProtocolBased;
  }

  public boolean needsTransfer() {
    return myNeedsTransfer;
  }

  /**
   * Read only through FileTransferConfig.getPort when no port is stored. It is zero for the folder
   * types, which have no port.
   */
  int getDefaultPort() {
    return myDefaultPort;
  }
}
