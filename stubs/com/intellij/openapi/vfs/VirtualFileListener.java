// Stand-in for the host IDE's VirtualFileListener.
package com.intellij.openapi.vfs;

import java.util.EventListener;

/**
 * Only after-change methods; the host's listener also has before-change ones, which this stub
 * lacks.
 */
public interface VirtualFileListener extends EventListener {
  default void contentsChanged(VirtualFileEvent event) {
  }

  default void propertyChanged(VirtualFilePropertyEvent event) {
  }

  default void fileCreated(VirtualFileEvent event) {
  }

  default void fileDeleted(VirtualFileEvent event) {
  }

  default void fileMoved(VirtualFileMoveEvent event) {
  }

  default void fileCopied(VirtualFileCopyEvent event) {
  }
}
