package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas drawing for a fixed 240x320 screen; every helper below resets the clip to that full area
 * when it is done.
 */
public class GameCanvas extends Canvas implements Runnable {

    public boolean running = true;
    static byte mode;
    public static byte state = -1;
    public static int keyConfirm = -6;
    int pendingAction;
    /**
     * Face 0, style 0, size 8 are the MIDP constants FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
     */
    public static final Font font = Font.getFont(0, 0, 8);
    public static final int fontHeight = font.getHeight();
    ScrollText animationBank;
    public static Image[] arrowImages = new Image[3];
    byte animStep = 6;
    Image sideArrowsImage;
    Image[] portraitImages = new Image[3];
    Image cardImage;
    final int baseValue;
    static int instanceCount;
    static int offsetY;
    static int fadeHeight;
    static int fadeWidth;
    int cursorY2;
    int frameTick;
    int[] cursorPosition;
    int charIndex;
    static int animFrame2;
    int animCounter;
    int lineIndex;
    int menuPosition;
    boolean firstStep;
    boolean closing;
    boolean showingDetail;
    String caption;
    static String[] lines;
    public static Image[] digitImages = new Image[5];
    static Image cachedImage;
    static Image arrowDownImage;
    public static Image armData1Image;
    public static Image armData2Image;
    public static Image armData3Image;
    private static Image armRoleImage;
    public static final TextList party = new TextList(3);
    int arrowLeftX, arrowRightX, arrowLeftY, arrowRightY, arrowH, arrowW;
    public long[] progressTotals;
    public long[] progressBases;
    public static int[] levels = new int[3];
    public static int[] currentHp = new int[3];
    public static int[] maxHp = new int[3];
    public static int[] currentMp = new int[3];
    public static int[] maxMp = new int[3];
    public static int[][] bonusStats = new int[3][3];
    public int selectedSlot;
    Panel cardButton;
    Panel dialogBox2;
    private Panel confirmMenu3;
    public Settings dialogBox;
    private int flashFrames;
    private byte[] bobOffsets;
    private int bobIndex;

    /**
     * Types the loading text out one more character per call, wrapping back to one character.
     */
    private final void drawLoadingText(final Graphics g) {
        GameUtil.drawBox(g, 0, 0, 240, 320, 0, true);

        ++flashFrames;

        // Shift binds looser than minus, so this is (240 - width) / 2; a 100 px wide text starts
        // at x = 70.
        final int x = 240 - font.stringWidth(Config.loadingText) >> 1,
                y = 320 - fontHeight >> 1;

        // Checked after the increment, so the prefix length stays in 1..length-1 and the whole
        // text is never shown at once.
        if (flashFrames >= Config.loadingText.length()) flashFrames = 1;

        g.setColor(16777215);
        g.drawString(Config.loadingText.substring(0, flashFrames), x, y, GameUtil.anchor);
    }

    /**
     * Builds a frame from three images: arrowImages[0] is the corner, [1] the horizontal edge
     * tile, [2] the vertical edge tile. The number after the source rectangle (0 to 3) changes the
     * image's orientation, so one corner image serves all four corners.
     */
    public static final void drawFrame(final Graphics g, final int x, final int y, int w, int h) {
        // Clip and fill the center.
        final int minusX = 0;
        final int minusY = 0;

        g.setColor(15397094);

        // The fill is inset by the corner width and by one less than the corner height. For 8x8
        // corners and a 100x50 frame it covers 84x36 at (x+8, y+7).
        g.setClip(x + arrowImages[0].getWidth() - minusX, y + arrowImages[0].getHeight() - 1,
                w - ((arrowImages[0].getWidth() - minusX) << 1), h - ((arrowImages[0].getHeight() - 1) << 1));

        g.fillRect(x + arrowImages[0].getWidth() - minusX, y + arrowImages[0].getHeight() - 1,
                w - ((arrowImages[0].getWidth() - minusX) << 1), h - ((arrowImages[0].getHeight() - 1) << 1));

        // Clip back to the full screen before the edges, which lie outside the fill rectangle.
        g.setClip(0, 0, 240, 320);

        int i;
        // Runs one more time than the number of whole tiles; that last pass draws the remainder.
        // Example: w = 100, corner 8, tile 10 leaves 84 px, so 8 whole tiles and a 4 px piece.
        for (i = 0; i < (w - (arrowImages[0].getWidth() << 1)) / arrowImages[1].getWidth() + 1; ++i) {
            if (i == (w - (arrowImages[0].getWidth() << 1)) / arrowImages[1].getWidth()) {
                // Last, partial segment.
                int partWidth = w - (arrowImages[0].getWidth() << 1) - i * arrowImages[1].getWidth();

                // drawClipped never gets a zero width here. When the span is an exact multiple,
                // the single column lands at x + w - corner, where the right corners are painted
                // later.
                if (partWidth <= 0) partWidth = 1;

                // Draw the top dash
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, partWidth, arrowImages[1].getHeight(), 0,
                        x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(), y + minusY);

                // Draw the bottom
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, partWidth, arrowImages[1].getHeight(), 3,
                        x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(),
                        y + h - arrowImages[1].getHeight() - minusY);
            } else {
                // Top side
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(),
                        arrowImages[1].getHeight(), 0, x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(),
                        y + minusY);

                // Bottom
                GameUtil.drawClipped(g, arrowImages[1], 0, 0, arrowImages[1].getWidth(),
                        arrowImages[1].getHeight(), 3, x + arrowImages[0].getWidth() + i * arrowImages[1].getWidth(),
                        y + h - arrowImages[1].getHeight() - minusY);
            }
        }

        // Iterate vertically (from top to bottom)
        for (i = 0; i < (h - (arrowImages[0].getHeight() << 1)) / arrowImages[2].getHeight() + 1; ++i) {
            if (i == (h - (arrowImages[0].getHeight() << 1)) / arrowImages[2].getHeight()) {
                int partHeight = h - (arrowImages[0].getHeight() << 1) - i * arrowImages[2].getHeight();

                // Left
                GameUtil.drawClipped(g, arrowImages[2], 0, 0, arrowImages[2].getWidth(), partHeight, 0, x + minusX,
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight());

                // Right
                GameUtil.drawClipped(g, arrowImages[2], 0, 0, arrowImages[2].getWidth(), partHeight, 2,
                        x + w - minusX - arrowImages[2].getWidth(),
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight());
            } else {
                drawImageAt(g, arrowImages[2], x + minusX,
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight(), 0);

                GameUtil.drawClipped(g, arrowImages[2], 0, 0, arrowImages[2].getWidth(),
                        arrowImages[2].getHeight(), 2, x + w - minusX - arrowImages[2].getWidth(),
                        y + arrowImages[0].getHeight() + i * arrowImages[2].getHeight());
            }
        }

        // 4 corners
        drawImageAt(g, arrowImages[0], x, y, 0);
        // Corners go last so they cover the ends of the edge tiles.
        GameUtil.drawClipped(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 1, x, y + h - arrowImages[0].getHeight());
        GameUtil.drawClipped(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2, x + w - arrowImages[0].getWidth(), y);
        GameUtil.drawClipped(g, arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 3, x + w - arrowImages[0].getWidth(), y + h - arrowImages[0].getHeight());
    }

    // Dialog box at the bottom of the screen: grows open, types out its text,
    // and shrinks away once closed.
    public final void drawAnimatedBox(Graphics g, int x, int y, int x2, int y2, int x3, int y3, int x4, int y4) {
        if (!closing) {
            if (animStep < 5) {
                animStep++;

                int boxWidth = (240 * animStep / 5);
                int boxX = (240 - boxWidth) >> 1;
                int height = 32 + ((fontHeight + 1) << 1);
                int yPos = 320 - height;

                drawFrame(g, boxX, yPos, boxWidth, height);
            } else {

                int height = 32 + ((fontHeight + 1) << 1);
                int yPos = 320 - height;

                drawFrame(g, 0, yPos, 240, height);

                if (cachedImage == null)
                    drawOutlinedText(g, caption, x, y, 16777215, 0);
                else
                    drawOutlinedText(g, caption, x + cachedImage.getWidth(), y, 16777215, 0);

                if (cachedImage != null) {
                    g.drawImage(cachedImage, x2, y2 - cachedImage.getHeight(), 0);
                }

                if (firstStep) {
                    // Anchor 20 is Graphics.TOP | LEFT.
                    g.drawImage(arrowDownImage, 215, 300 + animCounter, 20);
                }

                int chars = lines[lineIndex].length();
                // Reveals only up to three characters, one per frame, and never the line's last
                // character; after that both lines are drawn in full.
                if (charIndex < 3 && charIndex < chars - 1) {
                    ++charIndex;

                    g.drawString(lines[lineIndex].substring(0, charIndex), x3, y3 + (lineIndex - lineIndex) * fontHeight, 20);
                } else {
                    // Once set, the down arrow is drawn on later frames to show the text is
                    // complete.
                    firstStep = true;
                    int lineStart = 0;
                    int lineCount;

                    // Shows the line at lineIndex and the one after it, or just one when it is the
                    // last; lineIndex must be inside lines.
                    if (lines.length - lineIndex < 2) lineCount = 1;
                    else lineCount = 2;

                    for (int line = 0; line < lineCount; ++line) {
                        g.drawString(lines[lineIndex + line], x3, y3 + (lineIndex + line - lineIndex) * fontHeight, 20);
                    }
                }
            }
        } else if (menuPosition == 0 || menuPosition == 2) {
            if (animStep > 0) {

                int boxWidth = (240 * animStep / 5);
                int boxX = (240 - boxWidth) >> 1;
                int height = 32 + ((fontHeight + 1) << 1);
                int yPos = 320 - height;

                drawFrame(g, boxX, yPos, boxWidth, height);

                animStep--;
            } else {
                // animStep is reset to 5 only after the box has fully shrunk, so the next open
                // starts fully drawn. The dialog's image is then dropped.
                animStep = 5;
                mode = 8;
                dialogBox.setMode(3);
                state = 18;

                cachedImage = null;
                GameUtil.collectGarbage();
            }
        }
    }

    /**
     * Same open, type-out and close steps as drawAnimatedBox, with the open box at the top of the
     * screen.
     */
    void drawSlidingBox(Graphics g, int x, int y, int x2, int y2, int x3, int y3, int x4, int y4) {
        int boxY = 0;
        final int boxHeight = 32 + ((fontHeight + 1) << 1);

        if (!closing) {
            if (animStep < 5) {
                ++animStep;
                drawFrame(g, (240 - 240 * animStep / 5) >> 1, boxY, 240 * animStep / 5, boxHeight);
            } else {
                drawFrame(g, 0, boxY, 240, boxHeight);

                if (cachedImage == null) {
                    drawOutlinedText(g, caption, x, y, 16777215, 0);
                } else {
                    drawOutlinedText(g, caption, x + cachedImage.getWidth(), y, 16777215, 0);
                }

                if (firstStep) {
                    g.drawImage(arrowDownImage, 215, boxHeight - 20 + animCounter, 20);
                }

                int chars = lines[lineIndex].length();

                if (charIndex < 3 && charIndex < chars - 1) {
                    ++charIndex;
                    g.drawString(lines[lineIndex].substring(0, charIndex), x3, y3 + (lineIndex - lineIndex) * fontHeight, 20);
                } else {
                    firstStep = true;
                    int lineCount = 0;

                    if (lines.length - lineIndex < 2) {
                        lineCount = 1;
                    } else {
                        lineCount = 2;
                    }

                    for (int line = 0; line < lineCount; ++line) {
                        g.drawString(lines[lineIndex + line], x3, y3 + (lineIndex + line - lineIndex) * fontHeight, 20);
                    }
                }
            }
        } else if (menuPosition == 0 || menuPosition == 2) {
            if (animStep > 0) {
                drawFrame(g, (240 - 240 * animStep / 5) >> 1, 320 - boxHeight, 240 * animStep / 5, boxHeight);
                --animStep;
            } else {
                animStep = 5;
                mode = 8;
                dialogBox.setMode(3);
                state = 18;
                cachedImage = null;
                GameUtil.collectGarbage();
            }
        }

    }

    /**
     * Five 16x16 slots 3 px apart; the right arrow therefore starts at slotX + 5 * 19 + 3 = slotX
     * + 98.
     */
    void drawItemSlots(Graphics g) {
        drawBackground(g);

        drawFrame(g, 5 + instanceCount, offsetY + 60, fadeHeight - 10, fadeWidth / 2 + 15);

        final int slotX = 41 + instanceCount;
        final int slotY = 80 + offsetY;
        final int gap = 3;
        final int slotH = 16;
        final int slotW = 16;

        int i;
        for (i = 0; i < 5; i++) {
            int x = slotX + i * (slotW + gap);
            int y = slotY;

            // Second box is one pixel smaller, so the first shows as a right and bottom border.
            GameUtil.drawBox(g, x, y, slotW, slotH, 10131608, true);
            GameUtil.drawBox(g, x, y, slotW - 1, slotH - 1, 4745494, true);
        }

        final int yPadding = slotY + (slotH - arrowDownImage.getWidth() >> 1);
        // The arrow bounds are kept in fields, not just drawn.
        arrowLeftY = yPadding;
        arrowRightY = yPadding;

        arrowLeftX = slotX - (arrowDownImage.getHeight() << 1);
        arrowRightX = slotX + (slotW + gap) * 5 + 3;

        arrowH = arrowDownImage.getHeight() << 1;
        arrowW = arrowDownImage.getWidth() << 1;

        // Every 5 frames of animFrame2 both arrows move 3 px outward and back.
        int bobAmount = animFrame2 % 10 < 5 ? 0 : 3;

        GameUtil.drawClipped(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 5, slotX - arrowDownImage.getHeight() - 3 - bobAmount, arrowLeftY);
        GameUtil.drawClipped(g, arrowDownImage, 0, 0, arrowDownImage.getWidth(), arrowDownImage.getHeight(), 6, arrowRightX + bobAmount, arrowRightY);

        GameUtil.drawBox(g, 38 + instanceCount, 100 + offsetY, 98, 60, 10131608, true);

        int x = 28 + instanceCount;
        int y = 87 + offsetY;

        if (animationBank != null) animationBank.paint(g, x + 13, y + 16, 0, 16777215);

        if (confirmMenu3 != null) confirmMenu3.paint(g);
    }

    /**
     * Only the background is drawn until animStep reaches 5.
     */
    private final void drawPartyScreen(Graphics g) {
        drawBackground(g);

        if (animStep < 5) return;

        final int left = 24 + instanceCount;
        final int top = 37 + offsetY;

        int cardX = left;
        int cardY = top + 44;
        int cardWidth = 55;
        int cardGap = 5;
        int barOffsetX = 0;
        int columns = 3;

        // Stats are indexed by the selected member's typeIndex, not by its slot.
        int type = ((Skill) party.get(selectedSlot)).typeIndex;

        // Cards of the party members, the selected one highlighted.
        for (int slot = 0; slot < party.state; ++slot) {
            // cardImage is a sheet of 3 columns by 2 rows: the column is the member's typeIndex
            // and the lower row marks the selected card. For a 150x60 sheet each card is 50x30 and
            // the selected one is read from y = 30.
            GameUtil.drawClipped(g, cardImage, ((Skill) party.get(slot)).typeIndex * cardImage.getWidth() / 3,
                    slot == selectedSlot ? cardImage.getHeight() / 2 : 0, cardImage.getWidth() / 3,
                    cardImage.getHeight() >> 1, 0, left + slot * (cardImage.getWidth() / 3 + 1), top);
        }

        // Bobbing side arrows when there is more than one member to switch to.
        if (party.state > 1) {
            // Cycles through bobOffsets; the two arrows move apart and back by the same offset.
            // bobOffsets must be set whenever more than one member exists.
            if (bobIndex < bobOffsets.length - 1)
                ++bobIndex;
            else {
                bobIndex = 0;
            }

            int x = instanceCount + 12;
            int y = offsetY + 42;

            GameUtil.drawClipped(g, sideArrowsImage, 0, 0, sideArrowsImage.getWidth() >> 1,
                    sideArrowsImage.getHeight(), 0, x - bobOffsets[bobIndex], y);

            int rightX = instanceCount + 152;

            GameUtil.drawClipped(g, sideArrowsImage, sideArrowsImage.getWidth() >> 1, 0,
                    sideArrowsImage.getWidth() >> 1, sideArrowsImage.getHeight(), 0, rightX + bobOffsets[bobIndex], y);
        }

        // Portrait centered across 40 px and bottom-aligned in 40 px; a 30x36 portrait is offset
        // by (5, 4).
        drawImageAt(g, portraitImages[selectedSlot],
                19 + instanceCount + (40 - portraitImages[selectedSlot].getWidth() >> 1),
                55 + offsetY + (40 - portraitImages[selectedSlot].getHeight()), 0);
        drawImageAt(g, armData3Image, 17 + instanceCount, 97 + offsetY, 0);
        // Passing the value's own digit count as slots draws it with no leading gap; more than 2
        // digits shows placeholders.
        drawDigits(g, digitImages[1], levels[type] + "", 48 + instanceCount, 102 + offsetY,
                digitCount((long) levels[type]), 2);

        int statX = instanceCount + 64;
        int statY = offsetY + 55;
        int barGap = 16;
        int barWidth = 94;
        int barHeight = 4;

        // armData1Image holds three stacked labels, one third of its height each, for the three
        // bars below.
        GameUtil.drawClipped(g, armData1Image, 0, 0, armData1Image.getWidth(), armData1Image.getHeight() / 3, 0,
                statX, statY);
        drawStatBar(g, statX + barOffsetX, statY + barGap, barWidth, barHeight, currentHp[type], maxHp[type],
                8459846, 16516871, 4, 0);
        GameUtil.drawClipped(g, armData1Image, 0, armData1Image.getHeight() / 3, armData1Image.getWidth(),
                armData1Image.getHeight() / 3, 0, statX, statY + 20);
        drawStatBar(g, statX + barOffsetX, statY + 34, barWidth, barHeight, currentMp[type], maxMp[type],
                3030177, 232447, 4, 0);

        int progressY = offsetY + 94;
        GameUtil.drawClipped(g, armData1Image, 0, 2 * armData1Image.getHeight() / 3, armData1Image.getWidth(),
                armData1Image.getHeight() / 3, 0, statX, progressY);
        drawStatBar(g, statX + barOffsetX, progressY + 14, barWidth, barHeight,
                progressTotals[type] - progressBases[type], progressMax(type), 688738, 261903, 5, 0);

        int bonusX = 90 + instanceCount;
        int bonusY = 124 + offsetY;
        drawImageAt(g, armData2Image, bonusX, bonusY, 0);

        int digitsOffset = 36;
        drawDigits(g, digitImages[1], bonusStats[type][0] + "", bonusX + digitsOffset, bonusY + 13,
                digitCount((long) bonusStats[type][0]), 4);
        drawDigits(g, digitImages[1], bonusStats[type][1] + "", bonusX + digitsOffset, bonusY + 31,
                digitCount((long) bonusStats[type][1]), 4);
        drawDigits(g, digitImages[1], bonusStats[type][2] + "", bonusX + digitsOffset, bonusY + 49,
                digitCount((long) bonusStats[type][2]), 4);

        drawImageAt(g, armRoleImage, cursorPosition[0], cursorPosition[1], 0);

        if (dialogBox2 != null && state != 120 && state != 10) {
            dialogBox2.paint(g);
        }

        if (cardButton != null) {
            cardButton.paint(g);
        }

        // The card button is released when frameTick equals exactly 20.
        if (frameTick == 20) {
            if (cardButton != null) {
                cardButton = null;
                GameUtil.collectGarbage();
            }
            showingDetail = false;
        }
    }

    /**
     * Counts decimal digits: 0 gives 1 and 12345 gives 5; any negative value gives 1.
     */
    int digitCount(long value) {
        int digits = 0;
        while (value > 9L) {
            value /= 10L;
            ++digits;
        }
        return digits + 1;
    }

    // barMode 0: value and maximum in a row above the bar
    // barMode 1: bar sized by the value, value only
    // barMode 2: value above maximum, split by a line
    // barMode 3: bar only, no numbers
    // barMode 4: value and maximum with the other digit set
    public final void drawStatBar(Graphics g, int x, int y, int width, int height, long val1, long val2, int color1,
                                  int color2, int maxDigits, int barMode) {
        g.setClip(x, y, width, height);
        // Digit images are loaded on first use, filling only the empty entries.
        if (digitImages[1] == null) {
            for (int i = 0; i < digitImages.length; ++i) {
                if (digitImages[i] == null) {
                    digitImages[i] = loadImage2("/num1_" + i + ".png");
                }
            }
        }

        int fillW = 0, val1Digits = 0, val2Digits = 0;
        if (barMode == 0) {
            val1Digits = digitCount(val1);
            val2Digits = digitCount(val2);
            // width - 1 because the fill starts one pixel in. The long product avoids overflow;
            // val2 must not be 0 or the division throws. 50 of 200 over width 94 fills 93 * 50 /
            // 200 = 23 px.
            fillW = (int) (((long) width - 1) * val1 / val2);
            if (val1Digits > maxDigits) val1Digits = maxDigits;
            if (val2Digits > maxDigits) val2Digits = maxDigits;

            GameUtil.drawBox(g, x, y + 1, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 2, width - 1, height - 1, color1, true);
            // A nonzero value that rounds down to 0 px still gets 1 px; only an exact 0 leaves the
            // bar empty.
            GameUtil.drawBox(g, x + 1, y + 2, (fillW != 0 || val1 == 0L) ? fillW
                    : 1, height - 1, color2, true);
            // Value, separator glyph digitImages[2] and maximum, right-aligned to the bar's end; a
            // digit cell is one tenth of the strip's width.
            drawDigits(g, digitImages[1], val1 + "", x + width - (val1Digits + val2Digits)
                            * (digitImages[1].getWidth() / 10) - digitImages[2].getWidth() - 4,
                    y - digitImages[1].getHeight(), val1Digits, maxDigits);
            g.drawImage(digitImages[2], x + width
                            - val2Digits * (digitImages[1].getWidth() / 10) + 2 - digitImages[2].getWidth() - 4, y
                    - digitImages[1].getHeight(), 20);
            drawDigits(g, digitImages[1], val2 + "", x + width - val2Digits
                            * (digitImages[1].getWidth() / 10), y - digitImages[1].getHeight(), val2Digits,
                    maxDigits);
        } else if (barMode == 1) {
            // Bar length follows the value but is kept between 15 px and width, so 1 of 100 on a
            // 94 px bar still draws 15 px.
            fillW = (int) ((long) width * val1 / val2);
            val1Digits = digitCount(val1);

            if (fillW < 15) fillW = 15;
            else if (fillW > width) fillW = width;

            GameUtil.drawBox(g, x, y, fillW, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, fillW - 1, height - 1, color1, true);
            drawDigits(g, digitImages[1], val1 + "", x + fillW - val1Digits
                            * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() + 2, val1Digits,
                    maxDigits);
        } else if (barMode == 2) {
            val1Digits = digitCount(val1);
            val2Digits = digitCount(val2);
            fillW = (int) (((long) width - 1) * val1 / val2);
            if (val1Digits > maxDigits) val1Digits = maxDigits;
            if (val2Digits > maxDigits) val2Digits = maxDigits;

            GameUtil.drawBox(g, x, y, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, width - 1, height - 1, color1, true);
            GameUtil.drawBox(g, x + 1, y + 1, (fillW != 0 || val1 == 0L) ? fillW
                    : 1, height - 1, color2, true);
            drawDigits(g, digitImages[1], val1 + "", x + width - val1Digits
                            * digitImages[2].getWidth() + 1, y - (digitImages[1].getHeight() << 1) - 3,
                    val1Digits, maxDigits);
            g.setColor(0);
            g.drawLine(x + width - val2Digits * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight() - 2, x
                    + width, y - digitImages[1].getHeight() - 2);
            drawDigits(g, digitImages[1], val2 + "", x + width - val2Digits
                            * digitImages[2].getWidth() + 1, y - digitImages[1].getHeight(), val2Digits,
                    maxDigits);
        } else if (barMode == 3) {
            fillW = (int) (((long) width - 1) * val1 / val2);

            GameUtil.drawBox(g, x, y, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, width - 1, height - 1, color1, true);
            GameUtil.drawBox(g, x + 1, y + 1, (fillW != 0 || val1 == 0L) ? fillW
                    : 1, height - 1, color2, true);
        } else if (barMode == 4) {
            // Same layout as mode 0, using strip digitImages[0] and separator digitImages[4].
            val1Digits = digitCount(val1);
            val2Digits = digitCount(val2);
            fillW = (int) (((long) width - 1) * val1 / val2);
            if (val1Digits > maxDigits) val1Digits = maxDigits;
            if (val2Digits > maxDigits) val2Digits = maxDigits;

            GameUtil.drawBox(g, x, y, width, height, 0, true);
            GameUtil.drawBox(g, x + 1, y + 1, width - 1, height - 1, color1, true);
            GameUtil.drawBox(g, x + 1, y + 1, (fillW != 0 || val1 == 0L) ? fillW
                    : 1, height - 1, color2, true);
            drawDigits(g, digitImages[0], val1 + "", x + width - (val1Digits + val2Digits + 1)
                            * digitImages[4].getWidth(), y - digitImages[0].getHeight(), val1Digits, maxDigits);
            g.drawImage(digitImages[4], x + width
                            - (val2Digits + 1) * digitImages[4].getWidth(), y - digitImages[0].getHeight(),
                    20);
            drawDigits(g, digitImages[0], val2 + "", x + width - val2Digits
                            * digitImages[4].getWidth(), y - digitImages[0].getHeight(), val2Digits, maxDigits);
        }

        g.setClip(0, 0, 240, 320);
    }

    // Draws a number from a strip of ten digit glyphs, right-aligned in the given
    // number of slots; a number too long for maxDigits is drawn with placeholder glyphs.
    static void drawDigits(Graphics g, Image image, String text, int x, int y, int slots, int maxDigits) {
        int unusedOffset = 0;
        int count = text.length() < maxDigits ? text.length() : maxDigits;

        for (int index = 0; index < count; ++index) {
            String digit = text.substring(index, index + 1);
            int digitX = index * (image.getWidth() / 10) + x + (slots - count) * (image.getWidth() / 10);
            int digitY = y;
            // Each character must be a digit; a minus sign makes parseInt throw.
            int value = Integer.parseInt(digit);

            // Too long a number turns every position into the digitImages[3] glyph, so 12345 with
            // maxDigits 4 shows four of them.
            if (text.length() > maxDigits) {
                drawImageAt(g, digitImages[3], digitX, digitY, 0);
            } else {
                g.setClip(digitX, digitY, image.getWidth() / 10, image.getHeight());
                // The clip exposes one cell, and the strip is shifted left by value cells; with 8
                // px cells, digit 3 is drawn from digitX - 24.
                g.drawImage(image, digitX - value * (image.getWidth() / 10), digitY, 20);
            }
        }

        g.setClip(0, 0, 240, 320);
    }

}
