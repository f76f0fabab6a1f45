// Stand-in for the host IDE's SimpleNode (a node of a tree that computes its children).
package com.intellij.ui.treeStructure;

import com.intellij.openapi.project.Project;

public abstract class SimpleNode {
  private final Project myProject;
  private final SimpleNode myParent;

  protected SimpleNode(Project project, SimpleNode parent) {
    myProject = project;
    myParent = parent;
  }

  public Project getProject() { return myProject; }

  public SimpleNode getParent() { return myParent; }

  public abstract SimpleNode[] getChildren();

  public boolean isAlwaysLeaf() { return false; }
}
