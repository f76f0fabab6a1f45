package com.jetbrains.plugins.webDeployment;

/** Told that a project's deployment options changed; listeners override only what they need. */
public interface DeploymentConfigChangeListener {
  /**
   * Empty defaults let a listener implement only one of the two events.
   */
  default void optionsChanged() {
  }

  default void excludedPathsChanged() {
  }
}
