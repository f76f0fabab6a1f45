// Stand-in for the host IDE's VirtualFileCopyEvent: getFile() is the new copy.
package com.intellij.openapi.vfs;

public class VirtualFileCopyEvent extends VirtualFileEvent {
  public VirtualFileCopyEvent(Object requestor, VirtualFile created) { super(requestor, created, created.getParent()); }
}
