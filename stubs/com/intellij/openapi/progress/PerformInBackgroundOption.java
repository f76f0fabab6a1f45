// Stand-in for the host IDE's PerformInBackgroundOption.
package com.intellij.openapi.progress;

public interface PerformInBackgroundOption {
  PerformInBackgroundOption ALWAYS_BACKGROUND = new PerformInBackgroundOption() {
  };
}
