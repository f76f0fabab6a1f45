// Stand-in for the host IDE's CutProvider.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface CutProvider {
  ActionUpdateThread getActionUpdateThread();

  void performCut(DataContext dataContext);

  boolean isCutEnabled(DataContext dataContext);

  boolean isCutVisible(DataContext dataContext);
}
