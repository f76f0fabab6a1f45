// Stand-in for the host IDE's ContentFactory.
package com.intellij.ui.content;

import javax.swing.JComponent;

/**
 * In this stub isLockable is ignored, whereas the IDE uses it to let the created tab be pinned.
 */
public interface ContentFactory {
  static ContentFactory getInstance() { return ContentImpl::new; }

  Content createContent(JComponent component, String displayName, boolean isLockable);
}

final class ContentImpl implements Content {
  private final JComponent myComponent;
  private final String myDisplayName;
  private String myHelpId;

  ContentImpl(JComponent component, String displayName, boolean isLockable) {
    myComponent = component;
    myDisplayName = displayName;
  }

  @Override
  public JComponent getComponent() { return myComponent; }

  @Override
  public String getDisplayName() { return myDisplayName; }

  @Override
  public String getHelpId() { return myHelpId; }

  @Override
  public void setHelpId(String helpId) { myHelpId = helpId; }
}
