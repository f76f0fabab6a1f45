// Stand-in for the host IDE's DataKey.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
  private final String myName;

  private DataKey(String name) { myName = name; }

  /**
   * Each call makes a new key here, whereas the IDE gives one shared key per name.
   */
  public static <T> DataKey<T> create(String name) { return new DataKey<>(name); }

  public String getName() { return myName; }

  public boolean is(String dataId) { return myName.equals(dataId); }

  @SuppressWarnings("unchecked")
  public T getData(DataContext dataContext) { return (T)dataContext.getData(myName); }
}
