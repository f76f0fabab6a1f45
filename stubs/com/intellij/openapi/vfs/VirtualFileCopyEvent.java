// Stand-in for the host IDE's VirtualFileCopyEvent: getFile() is the new copy.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  private final VirtualFile myOriginalFile;

  public VirtualFileCopyEvent(Object requestor, VirtualFile original, VirtualFile created) {
    super(requestor, created, created.getParent());
    myOriginalFile = original;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }
}
