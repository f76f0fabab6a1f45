// Stand-in for the host IDE's SourceFolder: a source root's URL, whether it holds tests, and its type (null: sources).
package com.intellij.openapi.roots;

import org.jetbrains.jps.model.java.JavaResourceRootType;

public record SourceFolder(String getUrl, boolean isTestSource, JavaResourceRootType getRootType) {
}
