// Stand-in for the host IDE's FileDocumentManager: file texts held in memory; a save writes through the VFS so listeners fire.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.vfs.SavingRequestor;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FileDocumentManager implements SavingRequestor {
  private static final FileDocumentManager ourInstance = new FileDocumentManager();
  private final Map<VirtualFile, DocumentImpl> myDocuments = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() { return ourInstance; }

  public Document getDocument(VirtualFile file) {
    return myDocuments.computeIfAbsent(file, f -> {
      try {
        // Any file is read as UTF-8 text here, whereas the IDE uses the file's own charset and
        // gives null for binary files and folders.
        return new DocumentImpl(f, new String(f.contentsToByteArray(), StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }

  public Document getCachedDocument(VirtualFile file) { return myDocuments.get(file); }

  public VirtualFile getFile(Document document) {
    return document instanceof DocumentImpl d ? d.myFile : null;
  }

  public void saveDocument(Document document) {
    if (!(document instanceof DocumentImpl d) || !d.myModified) return;
    try {
      d.myFile.setBinaryContent(d.getText().getBytes(StandardCharsets.UTF_8), this);
      d.myModified = false;
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void saveAllDocuments() {
    for (DocumentImpl d : new ArrayList<>(myDocuments.values())) saveDocument(d);
  }

  private static final class DocumentImpl implements Document {
    private final VirtualFile myFile;
    private volatile String myText;
    private volatile boolean myModified;

    DocumentImpl(VirtualFile file, String text) {
      myFile = file;
      myText = text;
    }

    @Override
    public String getText() { return myText; }

    @Override
    public void setText(CharSequence text) {
      // No write action is needed to change a document here, whereas the IDE requires one.
      myText = text.toString();
      myModified = true;
    }
  }
}
