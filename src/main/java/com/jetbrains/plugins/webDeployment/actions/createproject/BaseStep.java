package com.jetbrains.plugins.webDeployment.actions.createproject;

import com.intellij.ide.wizard.AbstractWizardStepEx;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * A step of the new-project-from-existing-files wizard: a summary sentence above the step's own
 * content, all steps sharing one model.
 */
public abstract class BaseStep extends AbstractWizardStepEx {
  protected final @NotNull CreateProjectModel myModel;
  private JComponent myComponent;

  protected BaseStep(@Nls @NotNull String title, @NotNull CreateProjectModel model) {
    super(title);
    myModel = model;
  }

  @Override
  public @NotNull JComponent getComponent() {
    // Built once: the wizard asks for it every time the step is shown.
    if (myComponent == null) {
      JPanel panel = new JPanel(new BorderLayout(0, 10));
      panel.add(new JLabel(getSummaryText()), BorderLayout.NORTH);
      panel.add(getInnerComponent(), BorderLayout.CENTER);
      myComponent = panel;
    }
    return myComponent;
  }

  @Override
  public void _init() {
    // Each time the step is shown it reloads from the model, which earlier steps may have changed.
    doInit();
  }

  protected abstract void doInit();

  public abstract JComponent getInnerComponent();

  protected abstract @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getSummaryText();
}
