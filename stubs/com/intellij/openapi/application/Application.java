// Stand-in for the host IDE's Application (plain, for the plug-in's own code to run).
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.util.messages.MessageBus;

import java.util.concurrent.Future;

public interface Application extends Disposable {
  MessageBus getMessageBus();

  <T> T getService(Class<T> serviceClass);

  boolean isUnitTestMode();

  void invokeLater(Runnable runnable);

  void invokeAndWait(Runnable runnable, ModalityState modalityState);

  Future<?> executeOnPooledThread(Runnable runnable);

  void assertWriteIntentLockAcquired();
}
