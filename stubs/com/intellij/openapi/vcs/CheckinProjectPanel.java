// Stand-in for the host IDE's CheckinProjectPanel (the commit dialog as its handlers see it).
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Collection;

public interface CheckinProjectPanel {
  Project getProject();

  Collection<VirtualFile> getVirtualFiles();
}
