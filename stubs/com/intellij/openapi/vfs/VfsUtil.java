// Stand-in for the host IDE's VfsUtil.
package com.intellij.openapi.vfs;

import org.jetbrains.annotations.Nullable;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;

public class VfsUtil extends VfsUtilCore {
  /**
   * Only file URLs resolve in this stub; the host also finds files inside jar URLs.
   */
  public static @Nullable VirtualFile findFileByURL(URL url) {
    try {
      return LocalFileSystem.getInstance().findFileByNioFile(Paths.get(url.toURI()));
    }
    catch (URISyntaxException | IllegalArgumentException e) {
      return null;
    }
  }
}
