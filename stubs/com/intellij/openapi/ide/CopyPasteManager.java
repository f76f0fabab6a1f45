// Stand-in for the host IDE's CopyPasteManager: a plain in-memory clipboard.
package com.intellij.openapi.ide;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CopyPasteManager {
  private static final CopyPasteManager ourInstance = new CopyPasteManager();
  private final List<ContentChangedListener> myListeners = new CopyOnWriteArrayList<>();
  private volatile Transferable myContents;

  public static CopyPasteManager getInstance() { return ourInstance; }

  public Transferable getContents() { return myContents; }

  public void setContents(Transferable content) {
    Transferable old = myContents;
    myContents = content;
    for (ContentChangedListener l : myListeners) l.contentChanged(old, content);
  }

  public void addContentChangedListener(ContentChangedListener listener, Disposable parentDisposable) {
    myListeners.add(listener);
    Disposer.register(parentDisposable, () -> myListeners.remove(listener));
  }

  public interface ContentChangedListener {
    void contentChanged(Transferable oldTransferable, Transferable newTransferable);
  }
}
