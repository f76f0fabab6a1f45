package com.jetbrains.plugins.webDeployment.config.sockets;

import java.io.IOException;
import java.net.InetAddress;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DeploymentSocketUtils {
  private DeploymentSocketUtils() {
  }

  /**
   * The address to connect to instead of the resolved one, or null when that one is fine.
   */
  static @Nullable InetAddress getProperAddressIfNeeded(@NotNull InetAddress address) throws IOException {
    throw new UnsupportedOperationException("not written yet");
  }
}
