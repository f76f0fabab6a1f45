// Stand-in for the host IDE's ShowSettingsUtil: a settings page in a dialog with OK and Cancel; OK applies it.
package com.intellij.openapi.options;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import java.awt.Component;
import java.util.function.Predicate;

public final class ShowSettingsUtil {
  private static final ShowSettingsUtil ourInstance = new ShowSettingsUtil();
  private static volatile Predicate<Configurable> ourTestDialog;

  // Test hook: gets the page in place of the user and answers OK (true) or Cancel; set only by a test's own call.
  public static void setTestDialog(Predicate<Configurable> dialog) { ourTestDialog = dialog; }

  public static ShowSettingsUtil getInstance() { return ourInstance; }

  public void editConfigurable(Component parent, boolean modal, Configurable configurable) {
    Predicate<Configurable> hook = ourTestDialog;
    if (hook != null) {
      if (hook.test(configurable)) configurable.apply();
      return;
    }
    JOptionPane pane = new JOptionPane(configurable.createComponent(), JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
      if (Integer.valueOf(JOptionPane.OK_OPTION).equals(e.getNewValue())) configurable.apply();
    });
    JDialog dialog = pane.createDialog(parent, configurable.getDisplayName());
    dialog.setModal(modal);
    dialog.setResizable(true);
    dialog.setVisible(true);
  }
}
