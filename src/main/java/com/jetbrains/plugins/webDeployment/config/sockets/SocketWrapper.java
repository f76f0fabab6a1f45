package com.jetbrains.plugins.webDeployment.config.sockets;

import java.io.IOException;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

/**
 * An unconnected socket whose connect applies the address correction before passing the call to
 * the wrapped socket; everything else is the wrapped socket's.
 */
final class SocketWrapper extends Socket {
  SocketWrapper(@NotNull Socket delegate) throws IOException {
    throw new UnsupportedOperationException("not written yet");
  }
}
