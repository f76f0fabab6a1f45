// Stand-in for the host IDE's VirtualFileEvent.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.Nullable;

import java.util.EventObject;

public class VirtualFileEvent extends EventObject {
  private final VirtualFile myFile;
  private final VirtualFile myParent;

  public VirtualFileEvent(@Nullable Object requestor, VirtualFile file, @Nullable VirtualFile parent) {
    super(requestor == null ? file : requestor);
    myFile = file;
    myParent = parent;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  public @Nullable VirtualFile getParent() {
    return myParent;
  }

  public String getFileName() {
    return myFile.getName();
  }

  public boolean isFromSave() {
    return getSource() instanceof SavingRequestor;
  }

  // The stand-in never refreshes from disk: its events all come from writes made through the VFS.
  public boolean isFromRefresh() {
    return false;
  }
}
