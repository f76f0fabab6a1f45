// Stand-in for the host IDE's ItemHolder: keeps items open until a forced disconnect closes them all.
package com.intellij.ssh.sockets;

import com.intellij.ssh.ForceDisconnectListener;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ItemHolder<T extends Closeable> implements ForceDisconnectListener {
  private final List<T> myItems = new ArrayList<>();
  private boolean myDisconnected;

  public static ItemHolder<Socket> createDefaultSocketHolder() {
    return new ItemHolder<>();
  }

  /** After a forced disconnect new items are closed at once and refused. */
  public synchronized void add(T item) throws IOException {
    if (myDisconnected) {
      item.close();
      throw new IOException("Connection was closed by a forced disconnect");
    }
    myItems.add(item);
  }

  @Override
  public synchronized void forceDisconnect() {
    myDisconnected = true;
    for (T item : myItems) {
      try {
        item.close();
      }
      catch (IOException ignored) {
      }
    }
    myItems.clear();
  }
}
