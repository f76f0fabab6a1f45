// Stand-in for the host IDE's FileChooserDescriptor (what a file chooser may pick).
package com.intellij.openapi.fileChooser;

public class FileChooserDescriptor {
  private final boolean myChooseFiles;
  private final boolean myChooseFolders;
  private final boolean myChooseMultiple;

  public FileChooserDescriptor(boolean chooseFiles, boolean chooseFolders, boolean chooseMultiple) {
    myChooseFiles = chooseFiles;
    myChooseFolders = chooseFolders;
    myChooseMultiple = chooseMultiple;
  }

  public boolean isChooseFiles() { return myChooseFiles; }

  public boolean isChooseFolders() { return myChooseFolders; }

  public boolean isChooseMultiple() { return myChooseMultiple; }
}
