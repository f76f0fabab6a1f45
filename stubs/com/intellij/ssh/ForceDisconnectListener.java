// Stand-in for the host IDE's ForceDisconnectListener: told when open connections must be dropped.
package com.intellij.ssh;

import java.util.EventListener;

public interface ForceDisconnectListener extends EventListener {
  void forceDisconnect();
}
