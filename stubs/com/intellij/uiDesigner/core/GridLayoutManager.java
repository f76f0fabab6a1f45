// Stand-in for the host IDE's GUI-designer GridLayoutManager: its grid laid out by a GridBagLayout; extra room goes to cells that can grow.
package com.intellij.uiDesigner.core;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

public class GridLayoutManager extends GridBagLayout {
  private final int myRows;
  private final int myColumns;
  private final Insets myMargin;
  private final int myHGap;
  private final int myVGap;

  public GridLayoutManager(int rowCount, int columnCount, Insets margin, int hGap, int vGap) {
    myRows = rowCount;
    myColumns = columnCount;
    myMargin = margin;
    // -1 asks for the default gap.
    myHGap = hGap < 0 ? 10 : hGap;
    myVGap = vGap < 0 ? 5 : vGap;
  }

  @Override
  public void addLayoutComponent(Component comp, Object constraints) {
    GridConstraints gc = (GridConstraints)constraints;
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = gc.column;
    c.gridy = gc.row;
    c.gridwidth = gc.colSpan;
    c.gridheight = gc.rowSpan;
    // The fill bits are horizontal (1) and vertical (2); the anchor bits north (1), south (2), east (4) and west (8).
    c.fill = new int[]{GridBagConstraints.NONE, GridBagConstraints.HORIZONTAL, GridBagConstraints.VERTICAL, GridBagConstraints.BOTH}[gc.fill];
    c.anchor = switch (gc.anchor) {
      case 1 -> GridBagConstraints.NORTH;
      case 2 -> GridBagConstraints.SOUTH;
      case 4 -> GridBagConstraints.EAST;
      case 8 -> GridBagConstraints.WEST;
      case 5 -> GridBagConstraints.NORTHEAST;
      case 9 -> GridBagConstraints.NORTHWEST;
      case 6 -> GridBagConstraints.SOUTHEAST;
      case 10 -> GridBagConstraints.SOUTHWEST;
      default -> GridBagConstraints.CENTER;
    };
    c.weightx = (gc.hSizePolicy & GridConstraints.SIZEPOLICY_CAN_GROW) != 0 ? 1 : 0;
    c.weighty = (gc.vSizePolicy & GridConstraints.SIZEPOLICY_CAN_GROW) != 0 ? 1 : 0;
    c.insets = new Insets(gc.row == 0 ? myMargin.top : myVGap, (gc.column == 0 ? myMargin.left : myHGap) + gc.indent * 10,
                          gc.row + gc.rowSpan == myRows ? myMargin.bottom : 0, gc.column + gc.colSpan == myColumns ? myMargin.right : 0);
    super.addLayoutComponent(comp, c);
  }
}
