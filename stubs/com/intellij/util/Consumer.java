// Stand-in for the host IDE's Consumer.
package com.intellij.util;

public interface Consumer<T> {
  void consume(T t);
}
