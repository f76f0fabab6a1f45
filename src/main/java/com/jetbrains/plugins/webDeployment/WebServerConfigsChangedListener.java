package com.jetbrains.plugins.webDeployment;

/** Told that the list of servers changed; one method, so Kotlin can pass a lambda. */
@FunctionalInterface
public interface WebServerConfigsChangedListener {
  /**
   * Takes no argument, so a listener learns only that the list changed.
   */
  void serverConfigsChanged();
}
