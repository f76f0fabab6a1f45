// Stand-in for the host IDE's wizard dialog: holds steps by id and walks them with Back, Next and Finish.
package com.intellij.ide.wizard;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class AbstractWizardEx {
  private final String myTitle;
  private final Map<Object, AbstractWizardStepEx> mySteps = new LinkedHashMap<>();
  private final JPanel myContent = new JPanel(new BorderLayout());
  private AbstractWizardStepEx myCurrent;
  private JDialog myDialog;
  private boolean myFinished;
  private static Consumer<AbstractWizardEx> ourTestDriver;

  // Test hook: a test's own call sets what presses the buttons instead of a user; null shows the dialog again.
  public static void setTestDriver(Consumer<AbstractWizardEx> driver) { ourTestDriver = driver; }

  public AbstractWizardEx(String title, List<? extends AbstractWizardStepEx> steps) {
    myTitle = title;
    for (AbstractWizardStepEx step : steps) mySteps.put(step.getStepId(), step);
    show(steps.get(0));
  }

  public AbstractWizardStepEx getCurrentStep() { return myCurrent; }

  private void show(AbstractWizardStepEx step) {
    myCurrent = step;
    step._init();
    myContent.removeAll();
    myContent.add(step.getComponent());
    myContent.revalidate();
    myContent.repaint();
  }

  /**
   * The Back button stays enabled on the first step and does nothing there; the host IDE disables
   * it.
   */
  public void doPreviousAction() {
    Object id = myCurrent.getPreviousStepId();
    if (id == null) return;
    myCurrent.commit(AbstractWizardStepEx.CommitType.Prev);
    show(mySteps.get(id));
  }

  // Next from the last step finishes; an incomplete step stays.
  public boolean doNextAction() {
    if (!myCurrent.isComplete()) return false;
    Object id = myCurrent.getNextStepId();
    myCurrent.commit(id == null ? AbstractWizardStepEx.CommitType.Finish : AbstractWizardStepEx.CommitType.Next);
    if (id != null) {
      show(mySteps.get(id));
      return true;
    }
    myFinished = true;
    close();
    return true;
  }

  private void close() {
    for (AbstractWizardStepEx step : mySteps.values()) step.dispose();
    if (myDialog != null) myDialog.dispose();
  }

  // Shows the wizard as a modal dialog; true when it was finished.
  public boolean showAndGet() {
    if (ourTestDriver != null) {
      ourTestDriver.accept(this);
      return myFinished;
    }
    myDialog = new JDialog((java.awt.Frame)null, myTitle, true);
    JPanel buttons = new JPanel();
    JButton back = new JButton("Back"), next = new JButton("Next"), cancel = new JButton("Cancel");
    back.addActionListener(e -> doPreviousAction());
    next.addActionListener(e -> doNextAction());
    cancel.addActionListener(e -> close());
    buttons.add(back);
    buttons.add(next);
    buttons.add(cancel);
    myDialog.add(myContent, BorderLayout.CENTER);
    myDialog.add(buttons, BorderLayout.SOUTH);
    myDialog.pack();
    myDialog.setVisible(true);
    return myFinished;
  }
}
