// Stand-in for the host IDE's ExtensionPointName: extensions registered in plugin.xml.
package com.intellij.openapi.extensions;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.impl.ApplicationImpl;

import java.util.List;

public final class ExtensionPointName<T> {
  private final String myName;

  public ExtensionPointName(String name) {
    myName = name;
  }

  @SuppressWarnings("unchecked")
  public List<T> getExtensionList() {
    return (List<T>)((ApplicationImpl)ApplicationManager.getApplication()).getExtensions(myName);
  }
}
