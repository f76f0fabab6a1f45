package com.jetbrains.plugins.webDeployment;

import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.vfs2.FileName;
import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.Selectors;
import org.jetbrains.annotations.NotNull;

/**
 * One step of a transfer task, run against the task's execution context.
 * Has no showBalloon member on purpose: operations nested in a task call the task's one.
 */
public abstract class TransferOperation {
  /**
   * Failures leave as FileSystemException. Counters are raised only after the step succeeds.
   */
  public abstract void execute(ExecutionContext context) throws FileSystemException;

  public String getProgressText(ExecutionContext context) {
    // The detailed and error texts fall back to this one, so overriding toString changes all
    // three.
    return toString();
  }

  public String getDetailedText(ExecutionContext context) {
    return getProgressText(context);
  }

  public @NotNull String getErrorMessage(ExecutionContext context, @NotNull String reason) {
    return WDBundle.message("transfer.operation.failed.0.1", getProgressText(context), reason);
  }

  /**
   * A local parent folder was moved while the operation waited; operations that touch no local
   * file have nothing to update.
   */
  public void onLocalMove(FileObject sourceFrom, FileObject sourceTo) throws FileSystemException {
  }

  /**
   * Returns the file relocated under parentTo when it is parentFrom or lies below it, else the file
   * itself.
   */
  protected static FileObject updateOnParentMove(FileObject file, FileObject parentFrom, FileObject parentTo)
    throws FileSystemException {
    final FileName from = parentFrom.getName();
    // Example: moving "/p/a" to "/q/a" maps "/p/a" to "/q/a" and "/p/a/b.txt" to "/q/a/b.txt".
    // "/p/ab.txt" is not below "/p/a" and stays.
    if (file.getName().equals(from)) return parentTo;
    if (!from.isDescendent(file.getName())) return file;
    return parentTo.resolveFile(from.getRelativeName(file.getName()));
  }

  /**
   * Timestamps of two file systems count as equal within their combined accuracy (milliseconds).
   */
  protected static boolean areTimestampsEqual(long localTime, long remoteTime, double accuracy) {
    // Example: accuracy 1000 makes 1000 and 1999 equal (difference 999), but not 1000 and 2001.
    return Math.abs(localTime - remoteTime) <= accuracy;
  }

  /**
   * Copies a file or creates a folder from source to target; the direction (upload or download)
   * is the context's.
   */
  public static class Copy extends TransferOperation {
    private final FileObject mySource;
    private final FileObject myTarget;

    public Copy(@NotNull FileObject source, @NotNull FileObject target) {
      mySource = source;
      myTarget = target;
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      // SELECT_SELF copies only the source item, not its children. A folder source gives only the
      // target folder.
      myTarget.copyFrom(mySource, Selectors.SELECT_SELF);
      // Counted only when copyFrom returned without an exception.
      context.incCounter("transfer.details.transferred");
    }

    @Override
    public String toString() {
      return mySource.getName().getPath() + " -> " + myTarget.getName().getPath();
    }
  }

  /**
   * Creates a remote file with the given text.
   */
  public static class CreateRemoteFile extends TransferOperation {
    private final String myContent;
    private final FileObject myFile;

    public CreateRemoteFile(@NotNull String content, @NotNull FileObject file) {
      myContent = content;
      myFile = file;
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      // Opening the output stream creates the file, even for empty content.
      try (OutputStream out = myFile.getContent().getOutputStream()) {
        // The text is always written as UTF-8.
        out.write(myContent.getBytes(StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        // Other I/O errors, including those on close, are wrapped, so callers handle only
        // FileSystemException.
        throw e instanceof FileSystemException fse ? fse : new FileSystemException(e);
      }
      context.incCounter("transfer.details.processed");
    }

    @Override
    public String toString() {
      return myFile.getName().getPath();
    }
  }

  /**
   * Creates a remote folder (and missing parents).
   */
  public static class CreateFolder extends TransferOperation {
    private final WebServerConfig.RemotePath myPath;

    public CreateFolder(@NotNull WebServerConfig.RemotePath path) {
      myPath = path;
    }

    @Override
    public void execute(ExecutionContext context) throws FileSystemException {
      // createFolder also creates missing ancestors, and does nothing when the folder exists.
      context.getConnection().resolve(myPath).createFolder();
      context.incCounter("transfer.details.processed");
    }

    @Override
    public String toString() {
      return myPath.path;
    }
  }
}
