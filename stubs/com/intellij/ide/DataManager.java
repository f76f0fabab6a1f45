// Stand-in for the host IDE's DataManager: a component's data comes from the DataProviders among it and its parents.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys;

import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Dialog;

public final class DataManager {
  private static final DataManager ourInstance = new DataManager();

  public static DataManager getInstance() { return ourInstance; }

  public DataContext getDataContext(Component component) {
    return id -> {
      if (PlatformCoreDataKeys.CONTEXT_COMPONENT.is(id)) return component;
      if (PlatformCoreDataKeys.IS_MODAL_CONTEXT.is(id)) {
        return SwingUtilities.getWindowAncestor(component) instanceof Dialog d && d.isModal();
      }
      for (Component c = component; c != null; c = c.getParent()) {
        Object data = c instanceof DataProvider p ? p.getData(id) : null;
        if (data != null) return data;
      }
      return null;
    };
  }
}
