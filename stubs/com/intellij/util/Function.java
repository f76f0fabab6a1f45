// Stand-in for the host IDE's Function.
package com.intellij.util;

public interface Function<T, V> {
  V fun(T t);
}
