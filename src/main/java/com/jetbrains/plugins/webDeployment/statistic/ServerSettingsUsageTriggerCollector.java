package com.jetbrains.plugins.webDeployment.statistic;

/** Usage statistics of server settings; nothing is collected here, so the log helpers do nothing. */
public final class ServerSettingsUsageTriggerCollector {
  private ServerSettingsUsageTriggerCollector() {
  }

  /**
   * Has no effect, whatever the arguments.
   */
  public static void logGroup(boolean isNew, boolean isProjectLevel) {
  }
}
