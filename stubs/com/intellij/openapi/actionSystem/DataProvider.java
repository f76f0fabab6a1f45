// Stand-in for the host IDE's DataProvider (a component that gives actions their data by id).
package com.intellij.openapi.actionSystem;

public interface DataProvider {
  Object getData(String dataId);
}
