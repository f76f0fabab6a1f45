// Stand-in for the host IDE's PersistentStateComponent (the stand-in does not save state to disk).
package com.intellij.openapi.components;

public interface PersistentStateComponent<T> {
  T getState();

  void loadState(T state);
}
