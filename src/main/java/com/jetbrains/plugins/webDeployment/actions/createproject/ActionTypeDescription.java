package com.jetbrains.plugins.webDeployment.actions.createproject;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** A way to mark folders of the new project; its key groups the marked folders in the action-path maps. */
public class ActionTypeDescription {
  /**
   * The keys are also the button texts, and mark compares against the local ones: the test-roots
   * and exclude keys pick their kind, any other key makes a resource root.
   */
  public static final Local LOCAL_TEST_ROOTS_ACTION_DESCRIPTION = new Local("testRoots", false);
  public static final Local LOCAL_EXCLUDE_FOLDERS_ACTION_DESCRIPTION = new Local("excludeFolders", true);
  public static final Local LOCAL_RESOURCE_ROOTS_ACTION_DESCRIPTION = new Local("resourceRoots", false);
  // The remote ones share the local keys: marked remote folders become marked local ones.
  public static final Remote REMOTE_RESOURCE_ROOTS_ACTION_DESCRIPTION = new Remote("resourceRoots", false);
  public static final Remote REMOTE_EXCLUDE_FOLDERS_ACTION_DESCRIPTION = new Remote("excludeFolders", true);

  public final @NonNls @NotNull String key;
  // Whether the mark covers what lies below the folder, so a marked parent of the project root marks the root.
  public final boolean isRecursive;

  /**
   * Package-private: only this package defines mark types.
   */
  ActionTypeDescription(@NonNls @NotNull String key, boolean isRecursive) {
    this.key = key;
    this.isRecursive = isRecursive;
  }

  /**
   * Offered by the local folder chooser.
   */
  public static class Local extends ActionTypeDescription {
    Local(@NonNls @NotNull String key, boolean isRecursive) {
      super(key, isRecursive);
    }
  }

  /**
   * Offered by the server tree.
   */
  public static class Remote extends ActionTypeDescription {
    Remote(@NonNls @NotNull String key, boolean isRecursive) {
      super(key, isRecursive);
    }
  }
}
