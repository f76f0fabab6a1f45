package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/** A step of the new-project wizard: a summary above the step's own content, all steps sharing one model. */
public abstract class BaseStep extends AbstractWizardStepEx {
  protected final @NotNull CreateProjectModel myModel;
  /**
   * Null until the step is first shown.
   */
  private JComponent myComponent;

  protected BaseStep(@Nls @NotNull String title, @NotNull CreateProjectModel model) {
    super(title);
    myModel = model;
  }

  @Override
  public @NotNull JComponent getComponent() {
    // Built once: the wizard asks for it every time the step is shown.
    if (myComponent == null) {
      myComponent = new JPanel(new BorderLayout(0, 10));
      myComponent.add(new JLabel(getSummaryText()), BorderLayout.NORTH);
      // The inner component is placed here once and focused later by reference, so subclasses
      // return the same instance on every call.
      myComponent.add(getInnerComponent(), BorderLayout.CENTER);
    }
    return myComponent;
  }

  @Override
  public void _init() {
    // Earlier steps may have changed the model since the step was last shown.
    doInit();
  }

  /**
   * Nothing to refresh by default.
   */
  protected void doInit() {
  }

  public abstract JComponent getInnerComponent();

  // The small steps hold a single field, which takes the focus.
  @Override
  public JComponent getPreferredFocusedComponent() {
    return getInnerComponent();
  }

  protected @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getSummaryText() {
    // The summary is the title unless a step says otherwise.
    return getTitle();
  }
}
