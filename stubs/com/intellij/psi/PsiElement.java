// Stand-in for the host IDE's PsiElement (an element of a project, as cut, copied or dragged).
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiElement {
  PsiElement[] EMPTY_ARRAY = new PsiElement[0];

  Project getProject();
}
