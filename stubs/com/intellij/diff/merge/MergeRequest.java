// Stand-in for the host IDE's MergeRequest.
package com.intellij.diff.merge;

public abstract class MergeRequest {
}
