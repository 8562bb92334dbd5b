package com.ralvenex.pdmgui.presentation;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * The resize grip drawn in the lower right corner of the status bar: three pairs of diagonal
 * lines, a light one above a dark one, as on Windows.
 */
public class AngledLinesWindowsCornerIcon implements Icon {

    private static final Color WHITE_LINE = new Color(255, 255, 255);

    private static final Color GRAY_LINE = new Color(172, 168, 153);

    /**
     * Lines run from coordinate 0 to 12, so 13 pixels hold them all.
     */
    private static final int SIZE = 13;

    public int getIconWidth() {
        return SIZE;
    }

    public int getIconHeight() {
        return SIZE;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Each group starts 4 pixels further from the corner: a light line, then two dark ones.
        for (int offset = 0; offset < 12; offset += 4) {
            g.setColor(WHITE_LINE);
            // Each line goes from the bottom edge (y + 12) to the right edge (x + 12) at 45
            // degrees; offsets 0, 4 and 8 give three groups.
            g.drawLine(x + offset, y + 12, x + 12, y + offset);
            g.setColor(GRAY_LINE);
            g.drawLine(x + offset + 1, y + 12, x + 12, y + offset + 1);
            g.drawLine(x + offset + 2, y + 12, x + 12, y + offset + 2);
        }
    }
}
