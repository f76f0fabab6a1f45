// Stand-in for the host IDE's CheckinHandler (one commit's options panel and its after-commit work).
package com.intellij.openapi.vcs.checkin;

import com.intellij.openapi.vcs.ui.RefreshableOnComponent;

public abstract class CheckinHandler {
  public RefreshableOnComponent getBeforeCheckinConfigurationPanel() {
    return null;
  }

  public void checkinSuccessful() {
  }
}
