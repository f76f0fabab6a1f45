// Stand-in for the host IDE's Project (plain, for the plug-in's own code to run).
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.Nullable;

public interface Project extends Disposable {
  String getName();

  @Nullable String getBasePath();

  boolean isDefault();

  boolean isDisposed();

  MessageBus getMessageBus();

  <T> T getService(Class<T> serviceClass);
}
