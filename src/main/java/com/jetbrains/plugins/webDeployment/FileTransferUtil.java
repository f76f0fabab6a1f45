/*
 * Reads a VFS file's whole content into a byte array in 8192-byte chunks, closing the stream when
 * done or on failure.
 */
package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.progress.ProgressIndicator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;

public final class FileTransferUtil {
  private FileTransferUtil() {
  }

  /**
   * Reads the whole file, checking for cancellation between chunks since remote reads can be slow.
   */
  public static byte @NotNull [] getContent(@NotNull FileObject file, @NotNull ProgressIndicator indicator) throws IOException {
    final ByteArrayOutputStream result = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    try (InputStream in = file.getContent().getInputStream()) {
      int n;
      while ((n = in.read(buffer)) != -1) {
        // Throws ProcessCanceledException once the task is cancelled, so a slow remote read stops
        // after the current chunk.
        indicator.checkCanceled();
        result.write(buffer, 0, n);
      }
    }
    return result.toByteArray();
  }
}
