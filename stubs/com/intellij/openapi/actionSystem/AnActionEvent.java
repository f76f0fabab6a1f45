// Stand-in for the host IDE's AnActionEvent (identity equals, used as a map key).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final DataContext myDataContext;
  private final String myPlace;
  private final boolean myFromContextMenu;
  private final Presentation myPresentation = new Presentation();

  public AnActionEvent(DataContext dataContext, String place, boolean fromContextMenu) {
    myDataContext = dataContext;
    myPlace = place;
    myFromContextMenu = fromContextMenu;
  }

  public Presentation getPresentation() { return myPresentation; }

  public boolean isFromContextMenu() { return myFromContextMenu; }

  public DataContext getDataContext() { return myDataContext; }

  public String getPlace() { return myPlace; }

  public <T> T getData(DataKey<T> key) { return key.getData(myDataContext); }

  public Project getProject() { return getData(CommonDataKeys.PROJECT); }
}
