// Stand-in for the host IDE's PopupHandler: a right click shows an action group as a Swing popup menu.
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Presentation;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A right click here lists only the direct children of the group, which must be a
 * DefaultActionGroup, as flat menu items, while the IDE's popup also shows nested groups as
 * submenus and separators.
 */
public final class PopupHandler {
  public static void installPopupMenu(JComponent component, String groupId, String place) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) { mouseReleased(e); }

      @Override
      public void mouseReleased(MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        JPopupMenu menu = new JPopupMenu();
        ActionManager manager = ActionManager.getInstance();
        for (AnAction action : ((DefaultActionGroup)manager.getAction(groupId)).getChildActions()) {
          AnActionEvent event = new AnActionEvent(DataManager.getInstance().getDataContext(component), place, true);
          Presentation p = event.getPresentation();
          p.setText(action.getTemplatePresentation().getText());
          action.update(event);
          if (!p.isVisible()) continue;
          JMenuItem item = menu.add(p.getText());
          item.setEnabled(p.isEnabled());
          item.addActionListener(a -> manager.performAction(action, event));
        }
        menu.show(component, e.getX(), e.getY());
      }
    });
  }
}
