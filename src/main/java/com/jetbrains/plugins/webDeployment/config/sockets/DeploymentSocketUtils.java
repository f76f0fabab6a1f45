package com.jetbrains.plugins.webDeployment.config.sockets;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DeploymentSocketUtils {
  private DeploymentSocketUtils() {
  }

  /**
   * The address to connect to instead of the resolved one, or null when that one is fine. Plain
   * FTP (PORT, PASV) speaks IPv4 only, so an IPv6 address of a host that also has an IPv4 one is
   * replaced by that.
   */
  static @Nullable InetAddress getProperAddressIfNeeded(@NotNull InetAddress address) throws IOException {
    // IPv4 and other address types are never replaced.
    if (!(address instanceof Inet6Address)) return null;
    // getHostName may do a reverse lookup when the address carries no name. If that name has no
    // IPv4 address, null keeps the IPv6 one, and a failed lookup throws.
    for (InetAddress candidate : InetAddress.getAllByName(address.getHostName())) {
      if (candidate instanceof Inet4Address) return candidate;
    }
    return null;
  }
}
