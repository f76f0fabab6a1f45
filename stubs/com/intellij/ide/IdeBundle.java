// Stand-in for the host IDE's IdeBundle (the few host texts the plug-in shows).
package com.intellij.ide;

import java.text.MessageFormat;
import java.util.Map;
import java.util.function.Supplier;

public final class IdeBundle {
  private static final Map<String, String> TEXTS = Map.of("action.copy.paths", "Copy Paths", "action.copy.path", "Copy Path");

  public static Supplier<String> messagePointer(String key, Object... params) {
    return () -> MessageFormat.format(TEXTS.getOrDefault(key, key), params);
  }
}
