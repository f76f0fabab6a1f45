/*
 * Creates FTP sockets by forwarding to a delegate SocketFactory, optionally swapping in a
 * different target address, and records each created socket in an optional holder. The four
 * connecting createSocket overloads all go through createPatchedSocketIfNeeded. That method
 * resolves the destination, asks DeploymentSocketUtils for a replacement address, then calls the
 * matching delegate overload. The no-argument overload only wraps the delegate's unconnected
 * socket. One holder is shared by every socket this factory creates.
 */
package com.jetbrains.plugins.webDeployment.config.sockets;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.ssh.sockets.ItemHolder;
import com.intellij.util.EventDispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

import org.jetbrains.annotations.Nullable;

class MyFtpSocketFactoryBase extends SocketFactory {
  private static final Logger LOG = Logger.getInstance(MyFtpSocketFactoryBase.class);

  private final SocketFactory myDelegate;
  private final @Nullable ItemHolder<? super Socket> mySockets;

  /**
   * A non-null trigger gets a fresh socket holder attached as a force-disconnect listener, so
   * sockets created later are collected in an object that receives those events; with null,
   * sockets are not tracked and the platform default factory is the delegate.
   */
  MyFtpSocketFactoryBase(@Nullable EventDispatcher<ForceDisconnectListener> disconnectTrigger) {
    ItemHolder<Socket> sockets;
    if (disconnectTrigger != null) {
      sockets = ItemHolder.createDefaultSocketHolder();
      disconnectTrigger.addListener(sockets);
    } else {
      sockets = null;
    }
    myDelegate = SocketFactory.getDefault();
    mySockets = sockets;
  }

  MyFtpSocketFactoryBase(SocketFactory delegate,
                         @Nullable ItemHolder<? super Socket> sockets) {
    myDelegate = delegate;
    mySockets = sockets;
  }

  /**
   * Does nothing when no holder was supplied; an IOException from add propagates out of
   * createSocket after the socket has already been created.
   */
  private void registerSocket(Socket socket) throws IOException {
    if (mySockets != null) {
      mySockets.add(socket);
    }
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return createPatchedSocketIfNeeded(host, null, port, null, null);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
    return createPatchedSocketIfNeeded(host, null, port, localAddress, localPort);
  }

  @Override
  public Socket createSocket(InetAddress address, int port) throws IOException {
    return createPatchedSocketIfNeeded(null, address, port, null, null);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return createPatchedSocketIfNeeded(null, address, port, localAddress, localPort);
  }

  /**
   * The public overloads pass exactly one of host and address, and pass localAddr and localPort
   * either both null or both set.
   */
  private Socket createPatchedSocketIfNeeded(
    @Nullable String host,
    @Nullable InetAddress address,
    int port,
    @Nullable InetAddress localAddr,
    @Nullable Integer localPort
  ) throws IOException {

    // The host is resolved even when no replacement turns out to be needed, so an unknown name
    // fails here before any connection is attempted.
    final InetAddress inetAddress = address == null ? InetAddress.getByName(host) : address;

    Socket socket;
    final @Nullable InetAddress properAddress = DeploymentSocketUtils.getProperAddressIfNeeded(inetAddress);

    if (properAddress != null) {
      socket = createDelegateSocket(null, properAddress, port, localAddr, localPort, true);
    }
    else {
      // Without a replacement the original arguments pass through, so the delegate receives the
      // host name rather than the address resolved above.
      socket = createDelegateSocket(host, address, port, localAddr, localPort, false);
    }

    registerSocket(socket);
    return socket;
  }


  private Socket createDelegateSocket(
    @Nullable String host,
    @Nullable InetAddress address,
    int port,
    @Nullable InetAddress localAddr,
    @Nullable Integer localPort,
    boolean patched
  ) throws IOException {
    LOG.debug((patched ? "Patched" : "Default") + " ftp socket for " + (address == null ? host : address) + " " + port +
              (localPort == null ? "" : (" " + localAddr + " " + localPort)));

    Socket socket;
    // A null local port selects the overloads that let the system choose the local endpoint; the
    // host-or-address choice mirrors the caller.
    if (localPort == null) {
      if (address == null) socket = myDelegate.createSocket(host, port);
      else socket = myDelegate.createSocket(address, port);
    }
    else {
      if (address == null) socket = myDelegate.createSocket(host, port, localAddr, localPort);
      else socket = myDelegate.createSocket(address, port, localAddr, localPort);
    }
    return socket;
  }

  /**
   * Unconnected sockets skip address replacement; the SocketWrapper around the delegate's socket
   * is what gets registered and returned.
   */
  @Override
  public Socket createSocket() throws IOException {
    Socket socket = new SocketWrapper(myDelegate.createSocket());
    registerSocket(socket);
    return socket;
  }

  /**
   * Every instance equals every other, and the constant hash code keeps hashCode consistent with
   * that.
   */
  @Override
  public boolean equals(Object obj) {
    return obj instanceof MyFtpSocketFactoryBase;
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
