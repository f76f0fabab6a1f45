package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The File Transfer console, where transfers report what they do.
 */
public final class FileTransferToolWindow {
  private FileTransferToolWindow() {
  }

  /**
   * Prints the line when the project's trace level includes the message's level; error lines go to
   * the error stream.
   */
  public static void printWithTimestamp(@Nullable Project project, @NotNull WebServerConfig server, @NotNull String message,
                                        @NotNull ConsoleViewContentType type, @NotNull PublishConfig.TraceLevel level) {
    if (project != null && !project.isDefault() && PublishConfig.getInstance(project).getTraceLevel().compareTo(level) < 0) return;
    final String line = "[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + "] " + server.getName() + ": " + message;
    (type == ConsoleViewContentType.ERROR_OUTPUT ? System.err : System.out).println(line);
  }
}
