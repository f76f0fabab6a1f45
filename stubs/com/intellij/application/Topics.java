// Stand-in for the host IDE's Topics: subscribes on the application bus until the parent is disposed.
package com.intellij.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public final class Topics {
  public static <L> void subscribe(Topic<L> topic, Disposable parent, L handler) {
    ApplicationManager.getApplication().getMessageBus().connect(parent).subscribe(topic, handler);
  }
}
