package com.jetbrains.plugins.webDeployment;

import org.apache.commons.vfs2.FileSystemException;
import org.jetbrains.annotations.NotNull;

/**
 * A file system error with an already localized message; the base class would look the message up
 * as a key in its own bundle.
 */
public class CustomFileSystemException extends FileSystemException {
  private final @NotNull String myMessage;

  public CustomFileSystemException(@NotNull String message) {
    // The text goes to the base class as its code; getMessage returns it as given.
    super(message);
    myMessage = message;
  }

  @Override
  public String getMessage() {
    return myMessage;
  }
}
