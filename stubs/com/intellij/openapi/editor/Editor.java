// Stand-in for the host IDE's Editor.
package com.intellij.openapi.editor;

public interface Editor {
  Document getDocument();
}
