// Stand-in for the host IDE's PasteProvider.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.DataContext;

public interface PasteProvider {
  ActionUpdateThread getActionUpdateThread();

  void performPaste(DataContext dataContext);

  boolean isPastePossible(DataContext dataContext);

  boolean isPasteEnabled(DataContext dataContext);
}
