// Stand-in for the host IDE's SettingsCategory.
package com.intellij.openapi.components;

public enum SettingsCategory {
  /**
   * Only two of the IDE's settings categories are defined here.
   */
  TOOLS, OTHER
}
