// Stand-in for the host IDE's GUI-designer GridConstraints (cell, span, fill, anchor and size policies).
package com.intellij.uiDesigner.core;

import java.awt.Dimension;

/**
 * The constructor drops minimumSize, preferredSize, maximumSize and useParentLayout, which the
 * designer's GridConstraints keeps and uses for layout.
 */
public class GridConstraints {
  public static final int ANCHOR_CENTER = 0;
  public static final int FILL_BOTH = 3;
  public static final int SIZEPOLICY_CAN_SHRINK = 1;
  public static final int SIZEPOLICY_CAN_GROW = 2;

  final int row, column, rowSpan, colSpan, anchor, fill, hSizePolicy, vSizePolicy, indent;

  public GridConstraints(int row, int column, int rowSpan, int colSpan, int anchor, int fill, int hSizePolicy, int vSizePolicy,
                         Dimension minimumSize, Dimension preferredSize, Dimension maximumSize, int indent, boolean useParentLayout) {
    this.row = row;
    this.column = column;
    this.rowSpan = rowSpan;
    this.colSpan = colSpan;
    this.anchor = anchor;
    this.fill = fill;
    this.hSizePolicy = hSizePolicy;
    this.vSizePolicy = vSizePolicy;
    this.indent = indent;
  }
}
