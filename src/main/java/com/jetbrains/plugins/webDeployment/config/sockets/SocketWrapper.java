/*
 * Lets the FTP client connect through a socket whose target address may be swapped. connect looks
 * up a replacement through DeploymentSocketUtils and then connects the delegate. The other
 * overrides only read or change the delegate.
 */
package com.jetbrains.plugins.webDeployment.config.sockets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import org.jetbrains.annotations.NotNull;

/**
 * An unconnected socket whose connect applies the address correction before passing the call to
 * the wrapped socket; everything else is the wrapped socket's (the members the FTP client uses).
 */
final class SocketWrapper extends Socket {
  private final @NotNull Socket myDelegate;

  /**
   * The wrapper's own Socket, made by the super constructor, is never connected; all state lives
   * in the delegate.
   */
  SocketWrapper(@NotNull Socket delegate) throws IOException {
    myDelegate = delegate;
  }

  @Override
  public void connect(SocketAddress endpoint, int timeout) throws IOException {
    // Only resolved addresses are checked, and an unresolved one passes on unchanged. A lookup
    // failure in getProperAddressIfNeeded makes this connect fail.
    if (endpoint instanceof InetSocketAddress address && address.getAddress() != null) {
      final InetAddress proper = DeploymentSocketUtils.getProperAddressIfNeeded(address.getAddress());
      // The port is kept: an IPv6 address whose host also has an IPv4 address, on port 21, becomes
      // that IPv4 address on port 21.
      if (proper != null) endpoint = new InetSocketAddress(proper, address.getPort());
    }
    myDelegate.connect(endpoint, timeout);
  }

  @Override
  public void connect(SocketAddress endpoint) throws IOException {
    // A timeout of 0 means waiting without a limit, so this form also gets the address correction.
    connect(endpoint, 0);
  }

  @Override
  public InputStream getInputStream() throws IOException {
    return myDelegate.getInputStream();
  }

  @Override
  public OutputStream getOutputStream() throws IOException {
    return myDelegate.getOutputStream();
  }

  @Override
  public void close() throws IOException {
    // Closing the delegate closes the real connection and its streams.
    myDelegate.close();
  }

  @Override
  public boolean isConnected() {
    return myDelegate.isConnected();
  }

  @Override
  public boolean isClosed() {
    return myDelegate.isClosed();
  }

  @Override
  public InetAddress getInetAddress() {
    return myDelegate.getInetAddress();
  }

  @Override
  public InetAddress getLocalAddress() {
    return myDelegate.getLocalAddress();
  }

  @Override
  public int getPort() {
    return myDelegate.getPort();
  }


  @Override
  public void setSoTimeout(int timeout) throws SocketException {
    myDelegate.setSoTimeout(timeout);
  }

  @Override
  public int getSoTimeout() throws SocketException {
    return myDelegate.getSoTimeout();
  }

}
