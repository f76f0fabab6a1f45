// Stand-in for the host IDE's VirtualFileMoveEvent.
package com.intellij.openapi.vfs;

public class VirtualFileMoveEvent extends VirtualFileEvent {
  private final VirtualFile myOldParent;

  public VirtualFileMoveEvent(Object requestor, VirtualFile file, VirtualFile oldParent, VirtualFile newParent) {
    super(requestor, file, newParent);
    myOldParent = oldParent;
  }

  public VirtualFile getOldParent() {
    return myOldParent;
  }

  public VirtualFile getNewParent() {
    return getParent();
  }
}
