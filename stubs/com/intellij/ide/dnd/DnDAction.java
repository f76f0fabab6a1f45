// Stand-in for the host IDE's DnDAction.
package com.intellij.ide.dnd;

public enum DnDAction { COPY, MOVE }
