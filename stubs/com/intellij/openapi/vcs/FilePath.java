// Stand-in for the host IDE's FilePath (a path known to version control).
package com.intellij.openapi.vcs;

public interface FilePath {
  String getPath();
}
