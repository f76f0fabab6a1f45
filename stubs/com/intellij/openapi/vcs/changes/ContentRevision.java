// Stand-in for the host IDE's ContentRevision (one side of a change).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.vcs.FilePath;

public interface ContentRevision {
  FilePath getFile();
}
