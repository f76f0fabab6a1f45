// Stand-in for the host IDE's SavingRequestor: marks a VFS write made by a document save.
package com.intellij.openapi.vfs;

public interface SavingRequestor {
}
