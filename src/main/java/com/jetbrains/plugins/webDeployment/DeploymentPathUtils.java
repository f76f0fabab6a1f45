package com.jetbrains.plugins.webDeployment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.VFS;
import org.apache.commons.vfs2.provider.local.LocalFileName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Path helpers shared by mappings, exclusions and transfers. */
public final class DeploymentPathUtils {
  private DeploymentPathUtils() {
  }

  /**
   * The path of child relative to parent: "" when they are the same, null when child is not parent
   * or below it. Both separators count, so local and mounted paths compare with remote-style ones.
   */
  @Nullable
  public static String getPathRemainder(@Nullable String parentPath, @Nullable String childPath, boolean caseSensitive) {
    // Null or empty input on either side gives null, never "". An empty parent is not the root.
    if (parentPath == null || parentPath.isEmpty() || childPath == null || childPath.isEmpty()) {
      return null;
    }
    // Example: parent "C:\www\" and child "C:/www/a/b.php" become "C:/www" and "C:/www/a/b.php",
    // giving "a/b.php".
    String parent = trimTrailingSeparators(parentPath.replace('\\', '/'));
    String child = trimTrailingSeparators(childPath.replace('\\', '/'));
    // Same length needs only the prefix test. With caseSensitive false, "/Www" and "/www" give "".
    if (child.length() == parent.length()) {
      return child.regionMatches(!caseSensitive, 0, parent, 0, parent.length()) ? "" : null;
    }
    // The root ("/" trimmed to "") is the parent of every absolute path.
    if (child.length() > parent.length() && child.charAt(parent.length()) == '/' &&
        child.regionMatches(!caseSensitive, 0, parent, 0, parent.length())) {
      // The '/' must follow the prefix, so "/www" is not the parent of "/wwwx/a". The remainder
      // has no leading '/'.
      return child.substring(parent.length() + 1);
    }
    return null;
  }

  private static String trimTrailingSeparators(String path) {
    // Only '/' is trimmed, since backslashes were replaced before; "///" trims to "".
    int end = path.length();
    while (end > 0 && path.charAt(end - 1) == '/') end--;
    return path.substring(0, end);
  }

  /** Joins a base path and a relative remainder with '/'; an empty remainder gives the base. */
  public static String join(@Nullable String basePath, @Nullable String remainder) {
    return join(basePath, remainder, '/');
  }

  public static String join(@Nullable String basePath, @Nullable String remainder, char separator) {
    // A null or empty remainder returns the base unchanged, even a null base.
    if (remainder == null || remainder.isEmpty()) return basePath;
    if (basePath == null || basePath.isEmpty()) return remainder;
    // Leading separators of the remainder are dropped so it is never joined as absolute:
    // join("/www", "/a") gives "/www/a".
    int start = 0;
    while (start < remainder.length() && isSeparator(remainder.charAt(start))) start++;
    String tail = remainder.substring(start);
    // A base already ending in either separator gets no second one: join("C:\www\", "a", '/')
    // gives "C:\www\a".
    return isSeparator(basePath.charAt(basePath.length() - 1)) ? basePath + tail : basePath + separator + tail;
  }

  private static boolean isSeparator(char c) {
    return c == '/' || c == '\\';
  }

  /** The local file-system path of a name; names of other schemes give their path on the server. */
  public static String getLocalPath(@NotNull FileName fileName) {
    if (fileName instanceof LocalFileName) {
      String path;
      try {
        path = fileName.getPathDecoded();
      }
      catch (FileSystemException e) {
        // When the path cannot be decoded, its encoded form is used as it is.
        path = fileName.getPath();
      }
      // The root file is "" on Unix and the drive ("C:") on Windows.
      return new File(((LocalFileName)fileName).getRootFile() + path).getPath();
    }
    return fileName.getPath();
  }

  public static String getLocalPath(@NotNull FileObject file) {
    return getLocalPath(file.getName());
  }

  @NotNull
  public static FileObject getLocalFile(@NotNull String localPath) throws FileSystemException {
    return VFS.getManager().toFileObject(new File(localPath));
  }

  /** Drops the cached state of a remote file, so exists() and its type are read again from the server. */
  public static void refreshRemoteFile(@NotNull FileObject file, @Nullable ExecutionContext context) throws FileSystemException {
    // refresh() drops the file object's cached state; the next query reads the server again.
    file.refresh();
  }

  /** Errors and excluded items met while building an operations list. */
  public static class ErrorsAndExclusions {
    /**
     * Both lists are returned as they are, so callers add to them directly.
     */
    private final List<String> myErrors = new ArrayList<>();
    private final List<String> myExclusions = new ArrayList<>();

    public ErrorsAndExclusions() {
    }

    @NotNull
    public List<String> getErrors() {
      return myErrors;
    }

    @NotNull
    public List<String> getExclusions() {
      return myExclusions;
    }
  }
}
