// Stand-in for the host IDE's Configurable: a settings page that the settings dialog shows and applies.
package com.intellij.openapi.options;

import javax.swing.JComponent;

public interface Configurable {
  String getDisplayName();

  JComponent createComponent();

  void apply();
}
