package com.jetbrains.plugins.webDeployment.connections;

import com.intellij.remote.AuthType;
import com.intellij.remote.RemoteCredentials;
import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.util.EventDispatcher;
import com.jetbrains.plugins.webDeployment.CustomFileSystemException;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.WebDeploymentCredentialHelper;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.sockets.MyFtpFileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.auth.StaticUserAuthenticator;
import org.apache.commons.vfs2.impl.DefaultFileSystemConfigBuilder;
import org.apache.commons.vfs2.impl.DefaultFileSystemManager;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.ftps.FtpsFileProvider;
import org.apache.commons.vfs2.provider.local.DefaultLocalFileProvider;
import org.apache.commons.vfs2.provider.sftp.IdentityInfo;
import org.apache.commons.vfs2.provider.sftp.SftpFileProvider;
import org.apache.commons.vfs2.provider.sftp.SftpFileSystemConfigBuilder;
import org.apache.commons.vfs2.provider.webdav4.Webdav4FileProvider;
import org.jetbrains.annotations.NotNull;

/**
 * An open connection to a server: a file of the server's file system, against which the remote
 * paths of Deployable.getRemotePath (absolute server paths, local paths for folder servers) resolve.
 * Each connection has its own file system manager, so closing it drops its cached files and sessions.
 */
public class RemoteConnection {
  /**
   * Assigned exactly once on each path through the constructor: the local branch returns early,
   * the others assign it at the end.
   */
  private final @NotNull FileObject myRoot;
  /**
   * Providers must be added before init, and init must run before any resolveFile; both branches
   * keep that order.
   */
  private final DefaultFileSystemManager myManager = new DefaultFileSystemManager();
  // Fired on close, so FTP sockets still open (a hung transfer) are closed too.
  private final EventDispatcher<ForceDisconnectListener> myDisconnect = EventDispatcher.create(ForceDisconnectListener.class);

  private RemoteConnection(@NotNull Deployable server) throws FileSystemException {
    final AccessType type = server.getAccessType();
    final FileSystemOptions options = new FileSystemOptions();
    // Local access reads no credentials; on Unix the root URI built below is "file:/".
    if (!type.isProtocolBased()) {
      myManager.addProvider("file", new DefaultLocalFileProvider());
      myManager.init();
      myRoot = myManager.resolveFile(new File("/").toURI().toString());
      return;
    }
    // A server bound to an SSH config connects with that config's data; a gone config gives none.
    final RemoteCredentials credentials = WebDeploymentCredentialHelper.getRemoteCredentials(server.computeWebServerConfig(), server.getProject());
    if (credentials == null) throw new CustomFileSystemException(WDBundle.message("ssh.config.not.found.0", server.getName()));
    // The enum name lower-cased, e.g. SFTP gives "sftp"; the same string registers the provider
    // and starts the root URL, so the two always match.
    final String scheme = type.name().toLowerCase();
    // SFTP never logs in anonymously, whatever the config says; other protocols follow the
    // config's anonymous flag.
    final boolean anonymous = type != AccessType.SFTP && server.computeWebServerConfig().getFileTransferConfig().isAnonymous();
    // The authenticator is stored in options, which reach the provider only through the
    // resolveFile call at the end.
    DefaultFileSystemConfigBuilder.getInstance().setUserAuthenticator(options, new StaticUserAuthenticator(
      null, anonymous ? "anonymous" : credentials.getUserName(), anonymous ? "" : credentials.getPassword()));
    if (type == AccessType.SFTP) {
      myManager.addProvider(scheme, new SftpFileProvider());
      final SftpFileSystemConfigBuilder sftp = SftpFileSystemConfigBuilder.getInstance();
      sftp.setStrictHostKeyChecking(options, "no");
      // Paths resolve from the server's file-system root, not the login user's home folder, so
      // absolute remote paths land where they name.
      sftp.setUserDirIsRoot(options, false);
      // A key file is used only for key-pair auth with a key path set; a null passphrase is passed
      // as null, any other is encoded as UTF-8 bytes.
      if (credentials.getAuthType() == AuthType.KEY_PAIR && credentials.getPrivateKeyFile() != null) {
        final String passphrase = credentials.getPassphrase();
        sftp.setIdentityProvider(options, new IdentityInfo(new File(credentials.getPrivateKeyFile()),
                                                           passphrase == null ? null : passphrase.getBytes(StandardCharsets.UTF_8)));
      }
    }
    else if (type == AccessType.WEBDAV) {
      myManager.addProvider(scheme, new Webdav4FileProvider());
    }
    else {
      // Only plain FTP gets the provider that holds myDisconnect, so close can reach its open
      // sockets; any other type reaching this branch uses the FTPS provider.
      myManager.addProvider(scheme, type == AccessType.FTP ? new MyFtpFileProvider(myDisconnect) : new FtpsFileProvider());
      FtpFileSystemConfigBuilder.getInstance().setPassiveMode(options, true);
    }
    myManager.init();
    myRoot = myManager.resolveFile(scheme + "://" + credentials.getHost() + ":" + credentials.getPort() + "/", options);
  }

  /** Connects to the server. */
  public static @NotNull RemoteConnection open(@NotNull Deployable server) throws FileSystemException {
    // Each call builds a new manager and session; the caller owns it and must call close.
    return new RemoteConnection(server);
  }

  public @NotNull FileObject resolve(@NotNull WebServerConfig.RemotePath path) throws FileSystemException {
    // Resolved against the root, so a path such as "/var/www/index.html" names that absolute file
    // on the server.
    return myRoot.resolveFile(path.path);
  }

  public void close() {
    // The manager is closed first, dropping its cached files; the force-disconnect then reaches
    // FTP sockets still held by a transfer.
    myManager.close();
    myDisconnect.getMulticaster().forceDisconnect();
  }
}
