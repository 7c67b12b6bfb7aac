/*
 * Stand-in for com.nokia.mid.ui.DirectUtils (Nokia UI API), which MicroEmulator does not
 * provide. getDirectGraphics wraps a MIDP 2.0 Graphics: flips and rotations are drawn with
 * drawRegion and a javax.microedition.lcdui.game.Sprite transform, and translucent polygons are
 * rasterised into an ARGB buffer that is drawn as an alpha-blended RGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's DirectUtils also has createImage factories, which this stub lacks.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        /**
         * Nokia applies the flips first and then the counter-clockwise rotation; the result is
         * mapped onto the matching MIDP transform (whose rotations turn clockwise).
         */
        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            int rotation = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
            // Both flips together are a half turn.
            if (flipH && flipV) {
                flipH = false;
                flipV = false;
                rotation = (rotation + 180) % 360;
            }
            int transform;
            if (flipH) {
                transform = rotation == ROTATE_90 ? Sprite.TRANS_MIRROR_ROT270
                        : rotation == ROTATE_180 ? Sprite.TRANS_MIRROR_ROT180
                        : rotation == ROTATE_270 ? Sprite.TRANS_MIRROR_ROT90
                        : Sprite.TRANS_MIRROR;
            } else if (flipV) {
                transform = rotation == ROTATE_90 ? Sprite.TRANS_MIRROR_ROT90
                        : rotation == ROTATE_180 ? Sprite.TRANS_MIRROR
                        : rotation == ROTATE_270 ? Sprite.TRANS_MIRROR_ROT270
                        : Sprite.TRANS_MIRROR_ROT180;
            } else {
                transform = rotation == ROTATE_90 ? Sprite.TRANS_ROT270
                        : rotation == ROTATE_180 ? Sprite.TRANS_ROT180
                        : rotation == ROTATE_270 ? Sprite.TRANS_ROT90
                        : Sprite.TRANS_NONE;
            }
            if (transform == Sprite.TRANS_NONE) {
                g.drawImage(img, x, y, anchor);
            } else {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        }

        /**
         * Scanline fill sampled at pixel centres (even-odd rule), so a rectangle x..x+w, y..y+h
         * covers exactly w by h pixels.
         */
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
            if (nPoints < 3) {
                return;
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                int px = xPoints[xOffset + i];
                int py = yPoints[yOffset + i];
                if (px < minX) minX = px;
                if (px > maxX) maxX = px;
                if (py < minY) minY = py;
                if (py > maxY) maxY = py;
            }
            int w = maxX - minX;
            int h = maxY - minY;
            if (w <= 0 || h <= 0) {
                return;
            }
            int[] buffer = new int[w * h];
            double[] crossings = new double[nPoints];
            for (int row = 0; row < h; row++) {
                double yc = minY + row + 0.5;
                int count = 0;
                for (int i = 0; i < nPoints; i++) {
                    int j = (i + 1) % nPoints;
                    double x0 = xPoints[xOffset + i];
                    double y0 = yPoints[yOffset + i];
                    double x1 = xPoints[xOffset + j];
                    double y1 = yPoints[yOffset + j];
                    if ((y0 <= yc && yc < y1) || (y1 <= yc && yc < y0)) {
                        double xc = x0 + (x1 - x0) * (yc - y0) / (y1 - y0);
                        // Insertion sort keeps the crossings in order.
                        int k = count++;
                        while (k > 0 && crossings[k - 1] > xc) {
                            crossings[k] = crossings[k - 1];
                            k--;
                        }
                        crossings[k] = xc;
                    }
                }
                for (int c = 0; c + 1 < count; c += 2) {
                    int from = (int) Math.ceil(crossings[c] - 0.5) - minX;
                    int to = (int) Math.ceil(crossings[c + 1] - 0.5) - minX;
                    if (from < 0) from = 0;
                    if (to > w) to = w;
                    for (int col = from; col < to; col++) {
                        buffer[row * w + col] = argbColor;
                    }
                }
            }
            // An RGB image with alpha is blended by drawImage. MicroEmulator 2.0.4's drawRGB
            // copies the pixels unblended and ignores the translation, so it is not used here.
            g.drawImage(Image.createRGBImage(buffer, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
