// Stand-in for the host IDE's TextMergeRequest: left, base and right contents merged into an output file.
package com.intellij.diff.merge;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class TextMergeRequest extends MergeRequest {
  private final VirtualFile myOutput;
  private final List<byte[]> myContents;
  private final String myTitle;
  private final List<String> myContentTitles;
  private final Consumer<? super MergeResult> myCallback;
  // The text the user resolved, starting from the base.
  private byte[] myResult;

  public TextMergeRequest(VirtualFile output, List<byte[]> contents, String title, List<String> contentTitles,
                          Consumer<? super MergeResult> callback) {
    myOutput = output;
    myContents = contents;
    myTitle = title;
    myContentTitles = contentTitles;
    myCallback = callback;
    myResult = contents.get(1);
  }

  public String getTitle() { return myTitle; }

  public List<byte[]> getContents() { return myContents; }

  public List<String> getContentTitles() { return myContentTitles; }

  public void setResult(byte[] result) { myResult = result; }

  // Writes the chosen text to the output (its open document if there is one) and tells the requester.
  public void applyResult(MergeResult result) {
    byte[] text = switch (result) {
      case LEFT -> myContents.get(0);
      case RIGHT -> myContents.get(2);
      case RESOLVED -> myResult;
      case CANCEL -> null;
    };
    if (text != null) {
      Document document = FileDocumentManager.getInstance().getCachedDocument(myOutput);
      try {
        if (document != null) document.setText(new String(text, StandardCharsets.UTF_8));
        else myOutput.setBinaryContent(text);
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    myCallback.consume(result);
  }
}
