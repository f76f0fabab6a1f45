// Stand-in for the host IDE's CopyPasteUtil.
package com.intellij.ide;

import com.intellij.psi.PsiElement;

import java.awt.datatransfer.Transferable;

public final class CopyPasteUtil {
  public static PsiElement[] getElementsInTransferable(Transferable t) {
    return t instanceof PsiCopyPasteManager.Elements data ? data.elements() : PsiElement.EMPTY_ARRAY;
  }
}
