// Stand-in for the host IDE's ChangeList.
package com.intellij.openapi.vcs.changes;

public interface ChangeList {
}
