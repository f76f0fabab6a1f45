// Stand-in for the host IDE's ToolWindowEx.
package com.intellij.openapi.wm.ex;

import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.wm.ToolWindow;

public interface ToolWindowEx extends ToolWindow {
  void setAdditionalGearActions(DefaultActionGroup group);
}
