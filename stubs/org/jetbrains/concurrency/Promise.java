// Stand-in for the host IDE's Promise: a result that arrives later.
package org.jetbrains.concurrency;

import java.util.function.Consumer;

/**
 * Only onSuccess is declared here; the IDE's Promise also offers then and onError.
 */
public interface Promise<T> {
  Promise<T> onSuccess(Consumer<? super T> handler);
}
