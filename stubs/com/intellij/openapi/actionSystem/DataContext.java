// Stand-in for the host IDE's DataContext: data by id, e.g. a lambda over a map in tests.
package com.intellij.openapi.actionSystem;

public interface DataContext {
  Object getData(String dataId);
}
