// Stand-in for the host IDE's DumbAware marker.
package com.intellij.openapi.project;

public interface DumbAware {
}
