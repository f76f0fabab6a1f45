// Stand-in for the host IDE's AnActionResult.
package com.intellij.openapi.actionSystem;

public final class AnActionResult {
  public static final AnActionResult PERFORMED = new AnActionResult();

  private AnActionResult() {
  }
}
