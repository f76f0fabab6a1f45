package com.jetbrains.plugins.webDeployment;

import com.intellij.openapi.project.Project;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Makes the owners that transfer tasks open connections for, so connections can be reused and
 * released per project and UI component.
 */
public final class ConnectionOwnerFactory {
  private ConnectionOwnerFactory() {
  }

  /**
   * Each call makes a new owner. Both project and component may be null.
   */
  public static @NotNull ConnectionOwner createConnectionOwner(@Nullable Project project, @Nullable Component component) {
    return new ConnectionOwner(project, component);
  }

  /**
   * No equals override, so two owners made from the same project and component are different
   * objects.
   */
  public static final class ConnectionOwner {
    private final @Nullable Project myProject;
    private final @Nullable Component myComponent;

    private ConnectionOwner(@Nullable Project project, @Nullable Component component) {
      myProject = project;
      myComponent = component;
    }
  }
}
