// Stand-in for the host IDE's CopyPasteSupport (the cut, copy and paste of a view).
package com.intellij.ide;

public interface CopyPasteSupport {
  CutProvider getCutProvider();

  CopyProvider getCopyProvider();

  PasteProvider getPasteProvider();
}
