// Stand-in for the host IDE's SequentialTaskExecutor: one daemon thread running tasks in order.
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SequentialTaskExecutor {
  public static ExecutorService createSequentialApplicationPoolExecutor(String name) {
    return Executors.newSingleThreadExecutor(r -> {
      Thread thread = new Thread(r, name);
      thread.setDaemon(true);
      return thread;
    });
  }
}
