// Stand-in for the host IDE's MultiMap: keys in insertion order, each with a list of values.
package com.intellij.util.containers;

import java.util.*;

public class MultiMap<K, V> {
  private final Map<K, Collection<V>> myMap = new LinkedHashMap<>();

  public void clear() {
    myMap.clear();
  }

  public Set<K> keySet() {
    return myMap.keySet();
  }

  public Collection<V> get(K key) {
    return myMap.getOrDefault(key, List.of());
  }

  public void putValues(K key, Collection<? extends V> values) {
    myMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
  }

  public void putAllValues(MultiMap<? extends K, ? extends V> other) {
    other.myMap.forEach(this::putValues);
  }
}
