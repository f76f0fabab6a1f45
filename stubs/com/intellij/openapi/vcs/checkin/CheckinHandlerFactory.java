// Stand-in for the host IDE's CheckinHandlerFactory (an extension that adds a handler to each commit).
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.changes.CommitContext;

public abstract class CheckinHandlerFactory {
  public abstract CheckinHandler createHandler(CheckinProjectPanel panel, CommitContext commitContext);
}
