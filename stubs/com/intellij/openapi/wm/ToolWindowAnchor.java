// Stand-in for the host IDE's ToolWindowAnchor (the side a tool window sits on).
package com.intellij.openapi.wm;

public enum ToolWindowAnchor { LEFT, RIGHT }
