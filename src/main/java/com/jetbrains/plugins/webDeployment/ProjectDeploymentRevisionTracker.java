package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's base revisions (project service).
 */
public final class ProjectDeploymentRevisionTracker extends DeploymentRevisionTrackerBase {
  /**
   * Without a project there is nowhere to keep revisions, so nothing is recorded.
   */
  public static @NotNull DeploymentRevisionTracker getInstance(@Nullable Project project) {
    // Callers must not expect this class: without a project the result is DEAF.
    return project == null ? DEAF : project.getService(ProjectDeploymentRevisionTracker.class);
  }
}
