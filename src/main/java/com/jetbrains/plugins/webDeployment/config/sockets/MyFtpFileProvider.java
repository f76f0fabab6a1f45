/*
 * Makes commons-vfs2 FTP file systems connect through FTP clients built here. doCreateFileSystem
 * hands FtpFileSystem a Client. While it is being built, each Client calls createClient, which
 * goes through myClients.createConnection to the factory's own createClient. That method makes an
 * FTPClient that carries the provider's one socket factory, which is the only state all its
 * connections share.
 */
package com.jetbrains.plugins.webDeployment.config.sockets;

import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.util.EventDispatcher;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileSystem;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemOptions;
import org.apache.commons.vfs2.UserAuthenticationData;
import org.apache.commons.vfs2.provider.GenericFileName;
import org.apache.commons.vfs2.provider.ftp.FTPClientWrapper;
import org.apache.commons.vfs2.provider.ftp.FtpClientFactory;
import org.apache.commons.vfs2.provider.ftp.FtpFileProvider;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystem;
import org.apache.commons.vfs2.provider.ftp.FtpFileSystemConfigBuilder;
import org.apache.commons.vfs2.util.UserAuthenticatorUtils;
import org.jetbrains.annotations.NotNull;

/**
 * The FTP provider of the project's connections: commons-vfs2 takes no socket factory option, so
 * its clients are made here, with their sockets from MyFtpSocketFactoryBase.
 */
public final class MyFtpFileProvider extends FtpFileProvider {
  /**
   * Assigned in the constructor, before any file system exists, so clients made later find it set.
   */
  private final MyFtpSocketFactoryBase mySocketFactory;
  /**
   * createConnection connects to the given host and port, logs in and changes to the given folder.
   * Further settings are read from the options through FtpFileSystemConfigBuilder.
   */
  private final FtpClientFactory.ConnectionFactory<FTPClient, FtpFileSystemConfigBuilder> myClients =
    new FtpClientFactory.ConnectionFactory<>(FtpFileSystemConfigBuilder.getInstance()) {
      @Override
      protected FTPClient createClient(FileSystemOptions options) {
        // A new client for each connection. All of them share mySocketFactory, so every socket
        // they open comes from it.
        final FTPClient client = new FTPClient();
        client.setSocketFactory(mySocketFactory);
        return client;
      }

      // Left empty: nothing more is sent on a plain FTP connection once it is open.
      @Override
      protected void setupOpenConnection(FTPClient client, FileSystemOptions options) {
      }
    };

  /** Sockets of these connections are closed when the trigger fires. */
  public MyFtpFileProvider(@NotNull EventDispatcher<ForceDisconnectListener> disconnectTrigger) {
    // One factory per provider, shared by every file system and client this provider makes.
    mySocketFactory = new MyFtpSocketFactoryBase(disconnectTrigger);
  }

  @Override
  protected FileSystem doCreateFileSystem(FileName name, FileSystemOptions options) throws FileSystemException {
    // FTP names here are GenericFileName, which carry the host, port, user, password and path that
    // Client reads.
    final GenericFileName root = (GenericFileName)name;
    return new FtpFileSystem(root, new Client(root, options), options) {
      @Override
      protected FTPClientWrapper createWrapper() throws FileSystemException {
        // Called when the file system needs one more connection. Each new Client connects anew
        // with the same root and options.
        return new Client(root, options);
      }
    };
  }

  // Inner, not static: the super constructor already connects, through the provider's fields.
  private final class Client extends FTPClientWrapper {
    Client(GenericFileName root, FileSystemOptions options) throws FileSystemException {
      super(root, options);
    }

    @Override
    protected FTPClient createClient(GenericFileName root, UserAuthenticationData auth) throws FileSystemException {
      // Credentials from the UserAuthenticationData come first. Where it has none, getData falls
      // back to the user name and password in the URL.
      return myClients.createConnection(
        root.getHostName(), root.getPort(),
        UserAuthenticatorUtils.getData(auth, UserAuthenticationData.USERNAME, UserAuthenticatorUtils.toChar(root.getUserName())),
        UserAuthenticatorUtils.getData(auth, UserAuthenticationData.PASSWORD, UserAuthenticatorUtils.toChar(root.getPassword())),
        root.getPath(), getFileSystemOptions());
    }
  }
}
