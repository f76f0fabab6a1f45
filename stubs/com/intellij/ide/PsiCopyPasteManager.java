// Stand-in for the host IDE's PsiCopyPasteManager: cut or copied elements kept in the in-memory clipboard.
package com.intellij.ide;

import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.psi.PsiElement;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public final class PsiCopyPasteManager {
  private static final PsiCopyPasteManager ourInstance = new PsiCopyPasteManager();

  public static PsiCopyPasteManager getInstance() { return ourInstance; }

  public void setElements(PsiElement[] elements, boolean copied) {
    CopyPasteManager.getInstance().setContents(new Elements(elements, copied));
  }

  public PsiElement[] getElements(boolean[] isCopied) {
    // Anything else put in the clipboard later replaces the elements, as a cut buffer should.
    if (!(CopyPasteManager.getInstance().getContents() instanceof Elements data)) return null;
    if (isCopied != null) isCopied[0] = data.copied();
    return data.elements();
  }

  public record Elements(PsiElement[] elements, boolean copied) implements Transferable {
    public static final DataFlavor FLAVOR = new DataFlavor(Elements.class, "PSI elements");

    @Override
    public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[]{FLAVOR}; }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) { return FLAVOR.equals(flavor); }

    /**
     * Every flavor gives the record back here; a Transferable should throw
     * UnsupportedFlavorException for a flavor it lacks.
     */
    @Override
    public Object getTransferData(DataFlavor flavor) { return this; }
  }
}
