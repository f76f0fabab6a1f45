// Stand-in for the host IDE's PlatformCoreDataKeys.
package com.intellij.openapi.actionSystem;

import java.awt.Component;

public class PlatformCoreDataKeys extends CommonDataKeys {
  public static final DataKey<Component> CONTEXT_COMPONENT = DataKey.create("contextComponent");
  public static final DataKey<Boolean> IS_MODAL_CONTEXT = DataKey.create("isModalContext");
}
