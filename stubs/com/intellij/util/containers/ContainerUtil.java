// Stand-in for the host IDE's ContainerUtil.
package com.intellij.util.containers;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ContainerUtil {
  /** Adds the element and removes it again when the parent is disposed. */
  public static <T> void add(T element, Collection<? super T> result, Disposable parentDisposable) {
    result.add(element);
    // Removal is registered even if add fails on a duplicate; the IDE registers it only after a
    // successful add.
    Disposer.register(parentDisposable, () -> result.remove(element));
  }

  public static <T> List<T> createMaybeSingletonList(T element) {
    return element == null ? List.of() : List.of(element);
  }

  public static <T, V> List<V> map(Collection<? extends T> collection, Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) result.add(mapping.fun(t));
    return result;
  }

  public static <T> T find(Iterable<? extends T> iterable, Condition<? super T> condition) {
    for (T t : iterable) if (condition.value(t)) return t;
    return null;
  }
}
