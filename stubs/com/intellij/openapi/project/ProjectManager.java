// Stand-in for the host IDE's ProjectManager: the list of projects opened by com.intellij.idea.Main.
package com.intellij.openapi.project;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
  private static final ProjectManager ourInstance = new ProjectManager();
  public final List<Project> myOpenProjects = new CopyOnWriteArrayList<>();

  public static ProjectManager getInstance() {
    return ourInstance;
  }

  public Project[] getOpenProjects() {
    return myOpenProjects.toArray(new Project[0]);
  }
}
