package com.jetbrains.plugins.webDeployment.actions.createproject;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * A way to mark folders of the new project (test roots, resource roots, excluded folders); its key
 * groups the marked folders in the wizard's action-path maps.
 */
public class ActionTypeDescription {
  public static final Local LOCAL_TEST_ROOTS_ACTION_DESCRIPTION = new Local("testRoots", false);
  public static final Local LOCAL_EXCLUDE_FOLDERS_ACTION_DESCRIPTION = new Local("excludeFolders", true);
  public static final Local LOCAL_RESOURCE_ROOTS_ACTION_DESCRIPTION = new Local("resourceRoots", false);
  // The remote ones share the keys of the local ones: marked remote folders become marked local ones.
  public static final Remote REMOTE_RESOURCE_ROOTS_ACTION_DESCRIPTION = new Remote("resourceRoots", false);
  public static final Remote REMOTE_EXCLUDE_FOLDERS_ACTION_DESCRIPTION = new Remote("excludeFolders", true);

  public final @NonNls @NotNull String key;
  // Whether marking a folder also marks what lies below it, so a marked parent of the project root marks the root.
  public final boolean isRecursive;

  protected ActionTypeDescription(@NonNls @NotNull String key, boolean isRecursive) {
    this.key = key;
    this.isRecursive = isRecursive;
  }

  /** Marks folders of the local file chooser. */
  public static class Local extends ActionTypeDescription {
    public Local(@NonNls @NotNull String key, boolean isRecursive) {
      super(key, isRecursive);
    }
  }

  /** Marks folders of the remote server tree. */
  public static class Remote extends ActionTypeDescription {
    public Remote(@NonNls @NotNull String key, boolean isRecursive) {
      super(key, isRecursive);
    }
  }
}
