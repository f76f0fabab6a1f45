// Stand-in for the host IDE's AllIcons (plain Swing icons).
package com.intellij.icons;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.image.BufferedImage;

public final class AllIcons {
  public static final class Toolwindows {
    /**
     * This is a blank 13×13 image, while the host IDE draws an icon.
     */
    public static final Icon ToolWindowServer = new ImageIcon(new BufferedImage(13, 13, BufferedImage.TYPE_INT_ARGB));
  }
}
