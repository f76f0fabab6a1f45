// Stand-in for the host IDE's Messages: Swing dialogs, answered by a test's own hook when one is set.
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import java.awt.Component;
import java.util.function.Function;

public final class Messages {
  public static final int YES = 0;
  public static final int NO = 1;
  public static final int CANCEL = 2;

  private static volatile Function<String, Integer> ourTestDialog;
  private static volatile Function<String, String> ourTestInputDialog;

  // Test hooks: message text -> answer index (or entered text); set only by a test's own call.
  public static void setTestDialog(Function<String, Integer> dialog) { ourTestDialog = dialog; }

  public static void setTestInputDialog(Function<String, String> dialog) { ourTestInputDialog = dialog; }

  public static Icon getQuestionIcon() { return UIManager.getIcon("OptionPane.questionIcon"); }

  public static String getCancelButton() { return "Cancel"; }

  public static int showDialog(Project project, String message, String title, String[] options, int defaultOptionIndex, Icon icon) {
    if (ourTestDialog != null) return ourTestDialog.apply(message);
    return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
                                        options, options[defaultOptionIndex]);
  }

  public static int showYesNoCancelDialog(String message, String title, String yesText, String noText, String cancelText, Icon icon,
                                          DoNotAskOption doNotAskOption) {
    int code;
    boolean doNotAsk = false;
    if (ourTestDialog != null) code = ourTestDialog.apply(message);
    else {
      JCheckBox box = new JCheckBox("Do not ask again");
      Object body = doNotAskOption == null ? message : new Object[]{message, box};
      code = JOptionPane.showOptionDialog(null, body, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon,
                                          new String[]{yesText, noText, cancelText}, yesText);
      if (code < 0) code = CANCEL;
      doNotAsk = box.isSelected();
    }
    if (doNotAskOption != null) doNotAskOption.setToBeShown(!doNotAsk, code);
    return code;
  }

  /**
   * Only canClose is consulted, after OK; checkInput, which in the host enables the OK button as
   * the user types, is never called in this stub. A value that canClose rejects reopens the
   * dialog, while through the test hook it comes back as null, the same as a cancel.
   */
  public static String showInputDialog(Component parent, String message, String title, Icon icon, String initialValue,
                                       InputValidator validator) {
    if (ourTestInputDialog != null) {
      String answer = ourTestInputDialog.apply(message);
      return answer == null || validator == null || validator.canClose(answer) ? answer : null;
    }
    String value = initialValue;
    while (true) {
      value = (String)JOptionPane.showInputDialog(parent, message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value);
      if (value == null || validator == null || validator.canClose(value)) return value;
    }
  }
}
