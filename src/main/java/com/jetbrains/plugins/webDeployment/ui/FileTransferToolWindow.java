package com.jetbrains.plugins.webDeployment.ui;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The File Transfer tool window, one console per server, where transfers report what they do.
 */
public final class FileTransferToolWindow {
  private static final String ID = "File Transfer";

  private FileTransferToolWindow() {
  }

  /**
   * Prints the line when the project's trace level includes the message's level; error lines go to
   * the error stream.
   */
  public static void printWithTimestamp(@Nullable Project project, @NotNull WebServerConfig server, @NotNull String message,
                                        @NotNull ConsoleViewContentType type, @NotNull PublishConfig.TraceLevel level) {
    // Levels compare by enum order: a message above the project's level is dropped. With no
    // project, or the default project, every message is printed.
    if (project != null && !project.isDefault() && PublishConfig.getInstance(project).getTraceLevel().compareTo(level) < 0) return;
    // E.g. "[09:05:07] dev: Uploaded"; at a whole minute the time prints without seconds, as
    // "[09:05]".
    final String line = "[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + "] " + server.getName() + ": " + message;
    (type == ConsoleViewContentType.ERROR_OUTPUT ? System.err : System.out).println(line);
    if (project != null && !project.isDefault()) {
      // The console is touched only on the event dispatch thread, so this may be called from any
      // thread; lines from one thread keep their order.
      ApplicationManager.getApplication().invokeLater(() -> getConsole(project, server.getName()).append(line + "\n"));
    }
  }

  // The window is registered on first use and gets a console tab the first time a server prints.
  private static @NotNull JTextArea getConsole(@NotNull Project project, @NotNull String serverName) {
    final ToolWindowManager manager = ToolWindowManager.getInstance(project);
    ToolWindow window = manager.getToolWindow(ID);
    // The builder keeps every default option.
    if (window == null) window = manager.registerToolWindow(ID, builder -> Unit.INSTANCE);
    for (Content content : window.getContentManager().getContents()) {
      // Tabs are matched by display name, so two servers with the same name share one console.
      if (serverName.equals(content.getDisplayName())) return (JTextArea)((JScrollPane)content.getComponent()).getViewport().getView();
    }
    final JTextArea console = new JTextArea();
    console.setEditable(false);
    window.getContentManager().addContent(ContentFactory.getInstance().createContent(new JScrollPane(console), serverName, false));
    return console;
  }
}
