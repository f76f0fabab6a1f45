// Stand-in for the host IDE's Document (the text of a file held in memory).
package com.intellij.openapi.editor;

public interface Document {
  String getText();

  void setText(CharSequence text);
}
