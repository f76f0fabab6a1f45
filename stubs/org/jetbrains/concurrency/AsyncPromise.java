// Stand-in for the host IDE's AsyncPromise: handlers run when setResult is called (at once if it already was).
package org.jetbrains.concurrency;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class AsyncPromise<T> implements Promise<T> {
  private final List<Consumer<? super T>> myHandlers = new ArrayList<>();
  private boolean myDone;
  private T myResult;

  @Override
  public Promise<T> onSuccess(Consumer<? super T> handler) {
    synchronized (this) {
      if (!myDone) {
        myHandlers.add(handler);
        return this;
      }
    }
    handler.accept(myResult);
    return this;
  }

  /**
   * A later setResult overwrites the value here; the IDE's promise keeps the first.
   */
  public void setResult(T result) {
    List<Consumer<? super T>> handlers;
    synchronized (this) {
      myResult = result;
      myDone = true;
      handlers = new ArrayList<>(myHandlers);
      myHandlers.clear();
    }
    handlers.forEach(h -> h.accept(result));
  }
}
