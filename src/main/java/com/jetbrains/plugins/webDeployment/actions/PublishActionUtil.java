package com.jetbrains.plugins.webDeployment.actions;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerGroupingWrap;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.concurrency.Promise;

public final class PublishActionUtil {
  private PublishActionUtil() {
  }

  /**
   * The selected local files; null when the context has none.
   */
  public static VirtualFile @Nullable [] getVirtualFiles(@NotNull AnActionEvent e) {
    return e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY);
  }

  /**
   * Lets the user pick one of the servers or groups; the promise is fulfilled with the choice.
   */
  public static @NotNull Promise<WebServerGroupingWrap> chooseServerFromWraps(@NotNull PublishConfig config,
                                                                             @NotNull Collection<WebServerGroupingWrap> wraps,
                                                                             @NotNull AnActionEvent e, @NotNull String title,
                                                                             boolean showGroups) {
    throw new UnsupportedOperationException("not written yet");
  }

  /**
   * Whether the local path has a mapping on the server.
   */
  public static boolean checkMapping(@NotNull PublishConfig config, @NotNull WebServerConfig server, @NotNull String localPath,
                                     boolean ignoreExcluded) {
    throw new UnsupportedOperationException("not written yet");
  }
}
