// Stand-in for the host IDE's MergeResult (the user's answer in a merge window).
package com.intellij.diff.merge;

public enum MergeResult { CANCEL, LEFT, RIGHT, RESOLVED }
