package com.jetbrains.plugins.webDeployment.config.sockets;

import static org.junit.jupiter.api.Assertions.*;

import com.intellij.ssh.ForceDisconnectListener;
import com.intellij.util.EventDispatcher;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class FtpSocketsTest {
  @Test
  void socketsAreCorrectedTrackedAndForceClosed() throws Exception {
    // Port 0 picks a free port, and the server listens on IPv4 loopback only.
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      EventDispatcher<ForceDisconnectListener> trigger = EventDispatcher.create(ForceDisconnectListener.class);
      MyFtpSocketFactoryBase factory = new MyFtpSocketFactoryBase(trigger);
      // An IPv6 address of a host that also has an IPv4 one is replaced by that (the server listens on IPv4 only).
      InetAddress v6 = InetAddress.getByAddress("localhost", InetAddress.getByName("::1").getAddress());
      Socket connected = factory.createSocket(v6, server.getLocalPort());
      assertEquals("127.0.0.1", connected.getInetAddress().getHostAddress());
      // An unconnected socket (the FTP client's way) gets the same correction on connect.
      Socket later = factory.createSocket();
      later.connect(new InetSocketAddress(v6, server.getLocalPort()), 1000);
      assertEquals("127.0.0.1", later.getInetAddress().getHostAddress());
      // An IPv4 address needs none.
      assertNull(DeploymentSocketUtils.getProperAddressIfNeeded(InetAddress.getByName("127.0.0.1")));

      // A force-disconnect closes every socket the factory created, whether connected at creation
      // or later.
      trigger.getMulticaster().forceDisconnect();
      assertTrue(connected.isClosed());
      assertTrue(later.isClosed());
    }
  }
}
