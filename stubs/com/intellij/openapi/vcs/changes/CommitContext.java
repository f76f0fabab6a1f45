// Stand-in for the host IDE's CommitContext (data shared by one commit's handlers).
package com.intellij.openapi.vcs.changes;

public class CommitContext {
}
