package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Something that may still be producing file changes related to a save (a formatter, a compiler
 * of generated files). Upload on save waits for every one of them before it uploads.
 */
public interface UploadPostponer {
  /**
   * Implementations are registered under this qualified name, which must match the extension point
   * declaration.
   */
  ExtensionPointName<UploadPostponer> EP_NAME = new ExtensionPointName<>("com.jetbrains.plugins.webDeployment.uploadPostponer");

  /**
   * The name is user-visible text.
   */
  @Nls @NotNull String getPresentableName();

  /**
   * Blocks until the pending related changes are applied; the caller interrupts it after a timeout.
   */
  void waitForRelatedChanges(@NotNull ProgressIndicator indicator, @NotNull Project project);
}
