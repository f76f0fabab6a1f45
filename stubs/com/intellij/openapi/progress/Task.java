// Stand-in for the host IDE's Task: queue() runs run() on a pooled thread and prints what it throws.
package com.intellij.openapi.progress;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

public abstract class Task {
  private final Project myProject;
  private final String myTitle;

  protected Task(Project project, String title) {
    myProject = project;
    myTitle = title;
  }

  public abstract void run(ProgressIndicator indicator);

  public Project getProject() {
    return myProject;
  }

  void onThrowable(Throwable error) {
    System.err.println("Task '" + myTitle + "' failed:");
    error.printStackTrace();
  }

  public abstract static class Backgroundable extends Task {
    /**
     * canBeCancelled and option are ignored; the IDE uses them to show progress.
     */
    public Backgroundable(Project project, String title, boolean canBeCancelled, PerformInBackgroundOption option) {
      super(project, title);
    }

    public void queue() {
      ApplicationManager.getApplication().executeOnPooledThread(() -> {
        try {
          run(new Indicator());
        }
        catch (Throwable t) {
          onThrowable(t);
        }
      });
    }
  }

  // The stand-in shows no progress and offers no cancel button.
  private static class Indicator implements ProgressIndicator {
    @Override
    public void setText(String text) {
    }

    @Override
    public void checkCanceled() {
    }
  }
}
