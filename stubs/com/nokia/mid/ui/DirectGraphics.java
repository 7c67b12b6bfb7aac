/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics (Nokia UI API), which MicroEmulator does not
 * provide. Only the members GameUtil uses are declared; DirectUtils supplies an implementation
 * that draws with plain MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    /** Nokia rotations turn counter-clockwise. */
    int ROTATE_90 = 90;
    int ROTATE_180 = 180;
    int ROTATE_270 = 270;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
