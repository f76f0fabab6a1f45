// Stand-in for the host IDE's FileChooserDescriptor (what a file chooser may pick).
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  private final boolean myChooseFiles;

  /**
   * Drops chooseFolders and chooseMultiple; the IDE's descriptor keeps all three.
   */
  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseMultiple) { myChooseFiles = chooseFiles; }

  public boolean isChooseFiles() { return myChooseFiles; }
}
