package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box that wraps its text to a width and shows a window of it, scrolling by itself once per
 * scroll() call. Mode 1 is a message box: text that does not fit waits, scrolls up until the last
 * line shows, waits and starts again from the top. Mode 2 is a crawl: the text enters from the
 * bottom of the window and rises by step pixels per call until its last line shows.
 */
public final class ScrollText {
    private static final int PAUSE = 15;

    private String[] lines;
    private int width;
    private int height;
    private int lineHeight;
    private int mode;
    private int step;
    private Font font;
    private int offset;
    private int pause;

    public ScrollText(String text, int width, int height, int lineHeight, int mode, Font font) {
        this(text, width, height, lineHeight, mode, font, 1);
    }

    public ScrollText(String text, int width, int height, int lineHeight, int mode, Font font, int step) {
        this.lines = GameUtil.wrapText(text, width, font);
        this.width = width;
        this.height = height;
        this.lineHeight = lineHeight;
        this.mode = mode;
        this.step = step;
        this.font = font;
        this.offset = mode == 2 ? -height : 0;
    }

    /** Scroll distance at which the last line sits at the bottom of the window. */
    private int lastOffset() {
        // Example: 10 lines of 12 px in a 60 px window give 120 - 60 = 60 px of scroll. Text that
        // fits gives 0.
        int end = this.lines.length * this.lineHeight - this.height;
        return end < 0 ? 0 : end;
    }

    public void scroll() {
        if (this.mode == 2) {
            if (this.offset < this.lastOffset()) {
                this.offset += this.step;
            }
            return;
        }

        // In mode 1, text that fits is never moved.
        if (this.lastOffset() == 0) {
            return;
        }

        // The pause is reset both at the last line and back at the top, so the box waits PAUSE
        // calls at each end.
        if (this.pause < PAUSE) {
            this.pause++;
        } else if (this.offset < this.lastOffset()) {
            this.offset += this.step;
            // Clamp so that a step larger than the rest stops exactly on the last line.
            if (this.offset >= this.lastOffset()) {
                this.offset = this.lastOffset();
                this.pause = 0;
            }
        } else {
            this.offset = 0;
            this.pause = 0;
        }
    }

    /**
     * Draws the visible part of the text with its top-left corner at x, y, clipped to the window.
     * Each line is drawn in textColor with a one-pixel outline in outlineColor.
     */
    public void paint(Graphics g, int x, int y, int outlineColor, int textColor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the caller's clip, which was saved above and is restored after
        // drawing.
        g.clipRect(x, y, this.width, this.height);
        g.setFont(this.font);
        for (int i = 0; i < this.lines.length; i++) {
            int lineY = y + i * this.lineHeight - this.offset;
            // Only lines at least partly inside the window are drawn.
            if (lineY + this.lineHeight > y && lineY < y + this.height) {
                GameUtil.drawOutlinedString(g, this.lines[i], x, lineY, textColor, outlineColor);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
