// Stand-in for the host IDE's ModalityState (the stand-in runs everything non-modal).
package com.intellij.openapi.application;

public abstract class ModalityState {
  private static final ModalityState NON_MODAL = new ModalityState() {
  };

  public static ModalityState nonModal() {
    return NON_MODAL;
  }
}
