/*
 * Lays out, draws and navigates a scrollable grid of cells, each showing a text item, a tile cut
 * from a sheet image, or both. A constructor measures the cells and counts the rows, and reset
 * then clears scrolling, selects the first cell and sizes the per-cell hit rectangles. Each paint
 * draws only the visible window of rows and columns and records where text, tiles and scroll
 * arrows landed. handlePointer hit-tests those rectangles and turns taps into the key actions that
 * handleKey processes. Only the grid held in the static activeGrid shows its selection, and
 * handleKey reports confirm and move events to the game canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.MainMIDlet;

public class GridMenu {

    /**
     * The one grid whose selection highlight paint draws; activate sets it, and the text-only and
     * text-with-tile constructors call activate themselves.
     */
    static GridMenu activeGrid;
    public String[] items;
    public Image image;
    public boolean skipEmpty = false;
    public boolean enabled = true;
    public boolean focusable = true;
    /**
     * When true, paint draws a background frame and frameCount climbs one per paint; when false,
     * frameCount jumps to 10 on the first paint, so keys work at once.
     */
    public boolean animate = true;
    public boolean leftAligned = false;
    /**
     * Total cell count, taken from the cellTypes length when tiles are given, so it can differ
     * from the number of text items.
     */
    public int itemCount;
    public int originX;
    public int originY;
    public int rows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public int[] indexMap = null;
    /**
     * Number of paints since reset, capped at 10; handleKey ignores input while it is 5 or less,
     * so a fresh animated menu takes no keys for its first five frames.
     */
    int frameCount;
    int textColor = 0;
    int shadowColor = 16777215;
    /**
     * Flat index row * columns + col over the whole grid, not just the visible window.
     */
    int selectedIndex = -1;
    /**
     * First visible row and column; paint draws rows scrollRow to scrollRow + rows - 1 and columns
     * scrollColumn to scrollColumn + columns - 1.
     */
    int scrollRow;
    int scrollColumn;
    int totalRows;
    int tilesPerRow;
    int tilesPerColumn;
    /**
     * Pixel x,y position for each cell in gridLayout; setOffset writes one entry per cell type, so
     * it holds at most five cells.
     */
    int[][] cellOffsets = new int[5][2];
    /**
     * When true, a move that would leave the row or the grid is undone; when false, the selection
     * jumps to the far end instead.
     */
    boolean wrapping;
    boolean showArrow = false;
    /**
     * Drops cell backgrounds and text hit rectangles, forces frameCount to its cap, and makes
     * paint set gap to 0.
     */
    boolean instant = false;
    /**
     * Places tiles at cellOffsets and marks the selection with a blinking cursor image instead of
     * rectangles.
     */
    boolean gridLayout;
    boolean visible = true;
    /**
     * Paint draws no cells, and left and right cycle scrollRow through 0 to 4 and copy it into
     * selectedIndex.
     */
    boolean verticalLayout = false;
    /**
     * Tile number per cell; a negative value leaves the cell blank. Tile t comes from column t %
     * tilesPerRow and row t / tilesPerRow of the sheet.
     */
    byte[] cellTypes;
    /**
     * A value of 1 or 2 gives the last item a different text color; other values leave it at the
     * default.
     */
    public byte colorIndex;
    /**
     * Confirm is not reported while getSelectedIndex returns this value.
     */
    public byte noSelection = -2;
    boolean listMode = false;
    /**
     * Shared counter that is read here but not advanced; (blinkTick >> 1) % 3 yields a 0 to 2
     * pixel bob for the arrows and the cursor blink phase.
     */
    public static int blinkTick = 0;
    /**
     * Extra width and height of the background frame, half of it on each side of the cells.
     */
    public int padding = 40;
    /**
     * Per visible cell [row][col] rectangles {x, y, w, h} that paint records for tiles and text
     * and that handlePointer hit-tests.
     */
    public int[][][] imageBounds = null;
    public int[][][] textBounds = null;
    /**
     * Four arrow rectangles as tap targets, in the order left, right, up, down, matching the keys
     * handlePointer sends for them.
     */
    public int[][] arrowBounds = null;
    /**
     * Spacing between columns in list mode and between rows otherwise.
     */
    int gap = 5;

    /**
     * Tile-only grid: with no items, initLayout leaves the cells 2 pixels wide and fontHeight + 2
     * high, and this grid does not become active.
     */
    public GridMenu(Image image, byte[] cellTypes, int tilesPerRow, int tilesPerColumn, int originX, int originY, int rows, int columns) {
        int cellIndex;

        this.image = image;
        // Copied so that later changes to the caller's array do not alter this grid.
        this.cellTypes = new byte[cellTypes.length];
        for (cellIndex = 0; cellIndex < cellTypes.length; ++cellIndex) {
            this.cellTypes[cellIndex] = cellTypes[cellIndex];
        }

        this.tilesPerRow = tilesPerRow;
        this.tilesPerColumn = tilesPerColumn;
        // Layout must come before reset, because reset sizes the bounds arrays from rows and
        // columns.
        this.initLayout(cellTypes.length, originX, originY, rows, columns);
        this.reset();
    }

    /**
     * Text-only grid: the widest item sets the cell width, which is then raised to at least
     * minWidth.
     */
    public GridMenu(String label, String[] items, int originX, int originY, int rows, int columns, int minWidth) {
        this.items = items;
        this.initLayout(items == null ? 0 : items.length, originX, originY, rows, columns);
        if (this.cellWidth < minWidth) {
            this.cellWidth = minWidth;
        }

        this.reset();
        this.activate();
    }

    /**
     * Text plus tiles; items must be assigned before initLayout so their widths are measured,
     * while the cell count comes from cellTypes.
     */
    public GridMenu(String[] items, Image image, byte[] cellTypes, int tilesPerRow, int tilesPerColumn, int originX, int originY, int rows, int columns, int minWidth) {
        int cellIndex;

        this.items = items;
        this.image = image;
        this.cellTypes = new byte[cellTypes.length];
        for (cellIndex = 0; cellIndex < cellTypes.length; ++cellIndex) {
            this.cellTypes[cellIndex] = cellTypes[cellIndex];
        }

        this.tilesPerRow = tilesPerRow;
        this.tilesPerColumn = tilesPerColumn;
        this.initLayout(cellTypes.length, originX, originY, rows, columns);
        if (this.cellWidth < minWidth) {
            this.cellWidth = minWidth;
        }

        // A cell lower than one tile is raised to the tile height plus 4.
        if (this.cellHeight < image.getHeight() / tilesPerColumn) {
            // For example, a 64-pixel-high sheet with 4 tile rows gives 16-pixel tiles, so a
            // 14-pixel cell becomes 20.
            this.cellHeight = image.getHeight() / tilesPerColumn + 4;
        }

        this.reset();
        this.activate();
    }

    /**
     * List mode draws each item as a column of characters, so the cell height is the longest
     * item's character count times fontHeight, plus 2, and the width is one character plus 2. With
     * fontHeight 12 and a 4-character longest item, height is 50. This grid does not call
     * activate.
     */
    public GridMenu(String[] items, int originX, int originY, int rows, int columns, int minHeight) {
        int itemPos;

        this.items = items;
        this.listMode = true;
        this.originX = originX;
        this.originY = originY;
        this.rows = rows;
        this.columns = columns;
        if (this.items != null) {
            for (itemPos = 0; itemPos < this.items.length; ++itemPos) {
                // Every entry of items must be non-null here.
                int lineHeight = GameCanvas.fontHeight * this.items[itemPos].length();
                if (lineHeight > this.cellHeight) {
                    this.cellHeight = lineHeight;
                }
            }
        }

        this.cellHeight += 2;
        if (this.cellHeight < minHeight) {
            this.cellHeight = minHeight;
        }

        this.cellWidth = 2 + GameCanvas.charWidth;
        int itemCount = items == null ? 0 : items.length;
        this.itemCount = itemCount;
        // Rounded up: 7 items in 3 columns gives 2, then 2 * 3 < 7 raises it to 3.
        this.totalRows = itemCount / this.columns;
        if (this.totalRows * this.columns < itemCount) {
            this.totalRows++;
        }

        this.reset();
    }

    /**
     * Shared layout for the grid constructors: sets origin and window size, sizes cells from the
     * widest item, and counts rows. Columns must not be zero.
     */
    private void initLayout(int cellCount, int originX, int originY, int rows, int columns) {
        this.originX = originX;
        this.originY = originY;
        this.rows = rows;
        this.columns = columns;
        this.cellWidth = 0;

        int itemPos;
        if (this.items != null) {
            for (itemPos = 0; itemPos < this.items.length; ++itemPos) {
                if (GameCanvas.font.stringWidth(this.items[itemPos]) > this.cellWidth) {
                    this.cellWidth = GameCanvas.font.stringWidth(this.items[itemPos]);
                }
            }
        }

        // Two pixels of margin on top of the widest text and of the font height.
        this.cellWidth += 2;
        this.cellHeight = GameCanvas.fontHeight + 2;
        this.itemCount = cellCount;
        // Number of rows needed for all cells, rounded up. Scrolling
        // compares it with the visible row count.
        this.totalRows = cellCount / this.columns;
        // For example, 8 cells in 4 columns need exactly 2 rows, so no increment happens.
        if (this.totalRows * this.columns < cellCount) {
            this.totalRows++;
        }
    }

    /**
     * Returns to the first cell with no scrolling and restarts frameCount, so input is again
     * ignored for the next five animated paints. The bounds arrays are reallocated to rows by
     * columns, which drops rectangles from earlier paints; rows and columns must be set first.
     */
    public void reset() {
        this.frameCount = 0;
        this.scrollColumn = 0;
        this.scrollRow = 0;
        this.selectedIndex = 0;
        this.textBounds = null;
        this.textBounds = new int[this.rows][this.columns][4];
        this.imageBounds = new int[this.rows][this.columns][4];

        int arrowIndex;
        int row;
        for (row = 0; row < this.rows; ++row) {
            for (arrowIndex = 0; arrowIndex < this.columns; ++arrowIndex) {
                this.textBounds[row][arrowIndex][0] = 0;
                this.textBounds[row][arrowIndex][1] = 0;
                this.textBounds[row][arrowIndex][2] = 0;
                this.textBounds[row][arrowIndex][3] = 0;
                this.imageBounds[row][arrowIndex][0] = 0;
                this.imageBounds[row][arrowIndex][1] = 0;
                this.imageBounds[row][arrowIndex][2] = 0;
                this.imageBounds[row][arrowIndex][3] = 0;
            }
        }

        this.arrowBounds = null;
        this.arrowBounds = new int[4][4];
        // All four arrows start with zero size, so none can be hit until paint places them.
        for (arrowIndex = 0; arrowIndex < 4; ++arrowIndex) {
            this.arrowBounds[arrowIndex][0] = 0;
            this.arrowBounds[arrowIndex][1] = 0;
            this.arrowBounds[arrowIndex][2] = 0;
            this.arrowBounds[arrowIndex][3] = 0;
        }
    }

    /**
     * handleKey sends index 0 for a confirm and 1 after a move, with the current selection or -1.
     */
    protected final void notifyEvent(int index, int selectedIndex) {
        MainMIDlet.gameCanvas.handleEvent(this, index, selectedIndex);
    }

    public void activate() {
        activeGrid = this;
    }

    /**
     * Each cell's position is base plus its own offset, e.g. base {10, 20} and offset {24, 0} give
     * {34, 20}; offsets needs one row per cell type.
     */
    public void setOffset(int[][] offsets, int[] base) {
        for (int i = 0; i < this.cellTypes.length; i++) {
            for (int axis = 0; axis < 2; axis++) {
                this.cellOffsets[i][axis] = base[axis] + offsets[i][axis];
            }
        }
    }

    public void centerX() {
        if (this.listMode) {
            // The shift binds after the subtraction, so this centers
            // (width + gap) times columns on the screen.
            this.originX = GameCanvas.SCREEN_W - (this.cellWidth + this.gap) * this.columns >> 1;
        } else {
            // With areaOffsetX 20, areaWidth 200 and content width 120, originX is 20 + 40 = 60.
            this.originX = GameCanvas.areaOffsetX + (GameCanvas.areaWidth - getContentWidth() >> 1);
        }
    }

    public void centerY() {
        // Uses cellHeight * rows, without the row gaps that paint adds outside list mode.
        this.originY = GameCanvas.offsetY + (GameCanvas.areaHeight - getContentHeight() >> 1);
    }

    public int getContentWidth() {
        return this.cellWidth * this.columns;
    }

    public int getContentHeight() {
        return this.cellHeight * this.rows;
    }

    /**
     * Draws background, cells, text and arrows in that order, and refreshes the tap rectangles for
     * handlePointer as it goes; must run before taps are handled.
     */
    public final void paint(Graphics graphics) {
        // Counted even when invisible, so input unlocks on schedule while the grid is hidden.
        this.frameCount++;
        if (!this.animate || this.instant || this.frameCount >= 10) {
            this.frameCount = 10;
        }

        if (!this.visible) {
            return;
        }

        // The gap stays 0 after this; nothing in this class restores it.
        if (this.instant) {
            this.gap = 0;
        }

        if (this.animate) {
            // For example, cellWidth 50, 2 columns and padding 40 give 140; outside list mode,
            // cellHeight 14, gap 5 and 3 rows give 57 - 5 + 40 = 92 high.
            int backgroundWidth = this.cellWidth * this.columns + this.padding;
            if (this.listMode) {
                backgroundWidth = (this.cellWidth + this.gap) * this.columns - this.gap + this.padding;
            }

            int backgroundHeight = (this.cellHeight + this.gap) * this.rows - this.gap + this.padding;
            if (this.listMode) {
                backgroundHeight = this.cellHeight * this.rows + this.padding;
            }

            // The frame's x is clamped to 0 and its width to the screen, but y and height are not
            // clamped.
            GameCanvas.drawFrame(graphics, this.originX - (this.padding >> 1) < 0 ? 0 : this.originX - (this.padding >> 1),
                    this.originY - (this.padding >> 1), backgroundWidth > GameCanvas.SCREEN_W ? GameCanvas.SCREEN_W : backgroundWidth, backgroundHeight);
        }

        // Arrows not drawn in this frame must not catch taps.
        for (int arrowIndex = 0; arrowIndex < 4; ++arrowIndex) {
            this.arrowBounds[arrowIndex][2] = 0;
        }

        if (!this.verticalLayout) {
            // Loops over the visible window only; the bounds arrays are indexed by position inside
            // the window, not by grid row.
            for (int row = this.scrollRow; row < this.scrollRow + this.rows; ++row) {
                for (int col = this.scrollColumn; col < this.columns + this.scrollColumn; ++col) {
                    int cellX;
                    if (this.listMode) {
                        cellX = this.originX + (this.cellWidth + this.gap) * (col - this.scrollColumn);
                    } else {
                        cellX = this.originX + this.cellWidth * (col - this.scrollColumn);
                    }

                    // cellY includes the row gap outside list mode, while rowY does not; the tile
                    // highlight and alternative tile layout start from rowY.
                    int cellY = this.originY + (this.cellHeight + this.gap) * (row - this.scrollRow);
                    if (this.listMode) {
                        cellY = this.originY + this.cellHeight * (row - this.scrollRow);
                    }

                    int rowY = this.originY + this.cellHeight * (row - this.scrollRow);
                    int index = row * this.columns + col;
                    Image selectorImage;
                    int imageX;
                    int imageY;
                    int imageW;
                    int imageH;
                    int textOffset;

                    // Tiles are drawn only for indexes covered by cellTypes, so extra items show
                    // text alone.
                    if (this.image != null && index < this.cellTypes.length) {
                        // Plain tile grids without text mark the selection with two nested squares
                        // around a 16-pixel tile.
                        if (this.selectedIndex == index && activeGrid == this && !this.gridLayout && this.items == null) {
                            graphics.setColor(16777215);
                            graphics.drawRect(cellX - 1, rowY - 1, 16, 16);
                            graphics.setColor(992292);
                            graphics.drawRect(cellX - 3, rowY - 3, 19, 19);
                        }

                        if (this.image != null) {
                            // The cursor rectangle becomes the tap target; the cursor is hidden
                            // when (blinkTick >> 1) % 3 is 0, e.g. for blinkTick 0 and 1, and
                            // shown for 2 to 5.
                            if (this.gridLayout) {
                                this.imageBounds[row - this.scrollRow][col - this.scrollColumn][0] = this.cellOffsets[index][0] - 3;
                                this.imageBounds[row - this.scrollRow][col - this.scrollColumn][1] = this.cellOffsets[index][1] - 3;
                                this.imageBounds[row - this.scrollRow][col - this.scrollColumn][2] = GameCanvas.cellCursorImage.getWidth();
                                this.imageBounds[row - this.scrollRow][col - this.scrollColumn][3] = GameCanvas.cellCursorImage.getHeight();
                                selectorImage = GameCanvas.cellCursorImage;
                                if (this.selectedIndex == index && (blinkTick >> 1) % 3 != 0) {
                                    graphics.drawImage(selectorImage, this.cellOffsets[this.selectedIndex][0] - 3, this.cellOffsets[this.selectedIndex][1] - 3, 20);
                                }
                            }

                            imageX = 0;
                            imageY = 0;
                            // One tile's size, from splitting the sheet evenly into tilesPerRow by
                            // tilesPerColumn.
                            imageW = this.image.getWidth() / this.tilesPerRow;
                            imageH = this.image.getHeight() / this.tilesPerColumn;

                            // In these game states the tile sits at the cell's own corner as a
                            // square of cellHeight; in all others it is centered in a 24-pixel
                            // slot at cellOffsets.
                            boolean useAlternativeLayout = GameCanvas.state == 22 || GameCanvas.state == 21 || GameCanvas.state == 10
                                    || GameCanvas.state == 120 || GameCanvas.state == 112 || GameCanvas.state == 111;
                            if (useAlternativeLayout) {
                                if (this.cellTypes[index] >= 0) {
                                    textOffset = 0;
                                    this.imageBounds[row - this.scrollRow][col - this.scrollColumn][0] = cellX;
                                    this.imageBounds[row - this.scrollRow][col - this.scrollColumn][1] = cellY;
                                    this.imageBounds[row - this.scrollRow][col - this.scrollColumn][2] = this.cellHeight;
                                    this.imageBounds[row - this.scrollRow][col - this.scrollColumn][3] = this.cellHeight;
                                    // Labeled cells get a filled square with a border, and the
                                    // tile is inset by 3 pixels.
                                    if (!this.instant && this.items != null) {
                                        if (this.selectedIndex == index && activeGrid == this) {
                                            graphics.setColor(8486010);
                                        } else {
                                            graphics.setColor(10131608);
                                        }

                                        graphics.fillRect(cellX, cellY, this.cellHeight, this.cellHeight);
                                        graphics.setColor(0);
                                        graphics.drawRect(cellX - 1, cellY - 1, this.cellHeight + 1, this.cellHeight + 1);
                                        textOffset = 3;
                                        rowY = cellY + 3;
                                    }

                                    imageX = cellX + textOffset;
                                    imageY = rowY;
                                }
                            } else if (this.cellTypes[index] >= 0) {
                                // Centering in a 24-pixel slot: a 16 by 16 tile gives imageX
                                // offset (24 - 16 - 1) / 2 + 1 = 4 and imageY offset 8 / 2 + 1 =
                                // 5.
                                imageX = this.cellOffsets[index][0] + (24 - imageW - 1) / 2 + 1;
                                imageY = this.cellOffsets[index][1] + (24 - imageH) / 2 + 1;
                            }

                            if (this.cellTypes[index] >= 0) {
                                // Source rectangle from the tile number: type 5 with 4 tiles per
                                // row and 16-pixel tiles starts at x 16, one tile row down.
                                GameUtil.drawClipped(graphics, this.image, this.cellTypes[index] % this.tilesPerRow * imageW, this.cellTypes[index] / this.tilesPerRow * imageH, imageW, imageH, 0, imageX - 1, imageY - 1);
                            }
                        }
                    }

                    if (this.items != null) {
                        textOffset = 0;
                        graphics.setColor(0);
                        // The focused cell gets two nested rectangle outlines, drawn even past the
                        // last item.
                        if (this.focusable && this.selectedIndex == index && activeGrid == this) {
                            graphics.setColor(16777215);
                            graphics.drawRect(cellX + textOffset - 2, cellY - 2, this.cellWidth + 3, this.cellHeight + 3);
                            graphics.setColor(3035232);
                            graphics.drawRect(cellX + textOffset - 3, cellY - 3, this.cellWidth + 5, this.cellHeight + 3 + 2);
                        }

                        if (this.image != null) {
                            // Text starts to the right of the tile width plus 11 pixels.
                            textOffset += this.image.getWidth() / this.tilesPerRow + 5 + 6;
                        }

                        // Cells beyond the item list get no text, background or arrows.
                        if (index < this.items.length) {
                            if (!this.instant) {
                                if (this.selectedIndex == index && activeGrid == this) {
                                    graphics.setColor(8486010);
                                } else {
                                    graphics.setColor(10131608);
                                }

                                // The text rectangle is stored only when backgrounds are drawn, so
                                // in instant mode taps on text find only the zeroed or older
                                // rectangles.
                                this.textBounds[row - this.scrollRow][col - this.scrollColumn][0] = cellX - 1 + textOffset;
                                this.textBounds[row - this.scrollRow][col - this.scrollColumn][1] = cellY - 1;
                                this.textBounds[row - this.scrollRow][col - this.scrollColumn][2] = this.cellWidth + 1 - textOffset;
                                this.textBounds[row - this.scrollRow][col - this.scrollColumn][3] = this.cellHeight + 1;
                                graphics.drawRect(this.textBounds[row - this.scrollRow][col - this.scrollColumn][0], this.textBounds[row - this.scrollRow][col - this.scrollColumn][1], this.textBounds[row - this.scrollRow][col - this.scrollColumn][2], this.textBounds[row - this.scrollRow][col - this.scrollColumn][3]);
                                graphics.fillRect(this.textBounds[row - this.scrollRow][col - this.scrollColumn][0] + 1, this.textBounds[row - this.scrollRow][col - this.scrollColumn][1] + 1, this.textBounds[row - this.scrollRow][col - this.scrollColumn][2] - 1, this.textBounds[row - this.scrollRow][col - this.scrollColumn][3] - 1);
                            }

                            graphics.setFont(GameCanvas.font);
                            // The last item alone takes the special color; textColor is set back
                            // to 0 after each item.
                            if (index == this.items.length - 1) {
                                if (this.colorIndex == 1) {
                                    this.textColor = 16711680;
                                } else if (this.colorIndex == 2) {
                                    this.textColor = 255;
                                }
                            }

                            // List mode centers the vertical text in the cell; otherwise the text
                            // sits 5 pixels in or is centered horizontally.
                            if (this.listMode) {
                                GameUtil.drawVerticalText(graphics, this.items[index], cellX + textOffset + (this.cellWidth - GameCanvas.charWidth - textOffset >> 1), cellY + (this.cellHeight - GameCanvas.fontHeight * this.items[index].length() >> 1), this.textColor, this.shadowColor);
                            } else if (this.leftAligned) {
                                GameUtil.drawOutlinedString(graphics, this.items[index], cellX + textOffset + 5, cellY + (this.cellHeight - GameCanvas.fontHeight >> 1), this.textColor, this.shadowColor);
                            } else {
                                // Centering example: cellWidth 100, a 40-pixel string and no tile
                                // give cellX + 30 - 1 = cellX + 29.
                                GameUtil.drawOutlinedString(graphics, this.items[index], cellX + textOffset + (this.cellWidth - GameCanvas.font.stringWidth(this.items[index]) - textOffset >> 1) - 1, cellY + (this.cellHeight - GameCanvas.fontHeight >> 1), this.textColor, this.shadowColor);
                            }

                            this.textColor = 0;
                            // Up arrow over the top visible row when rows are scrolled off above;
                            // single-row grids never show it.
                            if (this.scrollRow > 0 && row == this.scrollRow && this.rows > 1) {
                                this.arrowBounds[2][0] = cellX - (GameCanvas.arrowDownImage.getWidth() >> 1) + (this.cellWidth >> 1);
                                this.arrowBounds[2][1] = cellY + this.cellHeight - 31;
                                this.arrowBounds[2][2] = GameCanvas.arrowDownImage.getWidth();
                                this.arrowBounds[2][3] = GameCanvas.arrowDownImage.getHeight();
                                GameUtil.drawClipped(graphics, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 1, this.arrowBounds[2][0], this.arrowBounds[2][1] - (blinkTick >> 1) % 3);
                            }

                            // totalRows is the number of rows all cells need.
                            if (this.scrollRow + this.rows < this.totalRows && row == this.scrollRow + this.rows - 1 && this.rows > 1) {
                                this.arrowBounds[3][0] = cellX + (this.cellWidth >> 1) - (GameCanvas.arrowDownImage.getWidth() >> 1);
                                this.arrowBounds[3][1] = cellY + this.cellHeight - 1;
                                this.arrowBounds[3][2] = GameCanvas.arrowDownImage.getWidth();
                                this.arrowBounds[3][3] = GameCanvas.arrowDownImage.getHeight();
                                graphics.drawImage(GameCanvas.arrowDownImage, this.arrowBounds[3][0], this.arrowBounds[3][1] + (blinkTick >> 1) % 3, 20);
                            }

                            // Left arrow beside the first visible column when columns are scrolled
                            // off to the left.
                            if (this.scrollColumn > 0 && col == this.scrollColumn && this.columns > 1) {
                                this.arrowBounds[0][0] = cellX - GameCanvas.arrowDownImage.getHeight();
                                this.arrowBounds[0][1] = cellY + (this.cellHeight - GameCanvas.arrowDownImage.getWidth() >> 1);
                                this.arrowBounds[0][2] = GameCanvas.arrowDownImage.getWidth();
                                this.arrowBounds[0][3] = GameCanvas.arrowDownImage.getHeight();
                                GameUtil.drawClipped(graphics, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 5, this.arrowBounds[0][0] - (blinkTick >> 1) % 3, this.arrowBounds[0][1]);
                            }

                            // Right arrow only for single-row strips, while scrollColumn <
                            // itemCount - columns, e.g. 6 items in 3 columns show it until
                            // scrollColumn reaches 3.
                            if (col == this.columns + this.scrollColumn - 1 && this.columns > 1 && this.rows == 1 && this.scrollColumn < this.itemCount - this.columns) {
                                this.arrowBounds[1][0] = cellX + this.cellWidth;
                                this.arrowBounds[1][1] = cellY + (this.cellHeight - GameCanvas.arrowDownImage.getWidth() >> 1);
                                this.arrowBounds[1][2] = GameCanvas.arrowDownImage.getWidth();
                                this.arrowBounds[1][3] = GameCanvas.arrowDownImage.getHeight();
                                GameUtil.drawClipped(graphics, GameCanvas.arrowDownImage, 0, 0, GameCanvas.arrowDownImage.getWidth(), GameCanvas.arrowDownImage.getHeight(), 6, this.arrowBounds[1][0] + (blinkTick >> 1) % 3, this.arrowBounds[1][1]);
                            }
                        }
                    }
                }
            }
        }

        // Extra arrow centered on the screen just below the content height.
        if (this.showArrow) {
            graphics.drawImage(GameCanvas.arrowDownImage, GameCanvas.SCREEN_W - GameCanvas.arrowDownImage.getWidth() >> 1, this.originY + this.getContentHeight() - 1 + (blinkTick >> 1) % 3, 20);
        }

        // Leaves the clip covering the whole screen, whatever clip the drawing above left.
        graphics.setClip(0, 0, GameCanvas.SCREEN_W, GameCanvas.SCREEN_H);
    }

    /**
     * Returns -1 for an empty grid or a selection at or past itemCount.
     */
    public int getSelectedIndex() {
        if (this.itemCount > 0 && this.selectedIndex < this.itemCount) {
            return this.selectedIndex;
        }
        return -1;
    }

    /**
     * A confirm key first reports event 0; direction keys then move the selection and scroll the
     * window, and each direction case reports event 1. The first case of each pair is a number
     * keypad code, and the second is the value handlePointer sends.
     */
    public void handleKey(int keyAction) {
        if (!this.focusable || this.frameCount <= 5) {
            return;
        }

        if (GameCanvas.isConfirmKey(keyAction) && (this.getSelectedIndex() >= 0 || this.getSelectedIndex() < this.itemCount) && this.getSelectedIndex() != this.noSelection) {
            this.notifyEvent(0, this.getSelectedIndex());
        }

        switch (keyAction) {
            case 50:
            case 100000:
                // Moving up one row; the window scrolls first when the selection is in the top
                // visible row.
                if (!this.verticalLayout && this.totalRows > 1) {
                    if (this.scrollRow > 0 && this.selectedIndex / this.columns - this.scrollRow <= 0) {
                        this.scrollRow--;
                    }

                    if (this.selectedIndex >= this.columns) {
                        this.selectedIndex -= this.columns;
                    } else if (!this.wrapping) {
                        // Without wrapping, the top row jumps to the last row, to the same column
                        // or the last item if that row is shorter. With 8 items in 3 columns,
                        // lastRemainder is 1: index 0 goes to 6 and index 2 goes to 7.
                        int remainder = this.selectedIndex % this.columns;
                        int lastRemainder = (this.itemCount - 1) % this.columns;
                        if (remainder >= lastRemainder) {
                            this.selectedIndex = this.itemCount - 1;
                        } else {
                            this.selectedIndex = this.itemCount - 1 + remainder - lastRemainder;
                        }

                        // Scrolls so that the last row is visible.
                        if (this.rows > this.totalRows) {
                            this.scrollRow = 0;
                        } else {
                            this.scrollRow = this.totalRows - this.rows;
                        }
                    }
                }

                this.notifyEvent(1, this.getSelectedIndex());
                break;
            case 52:
            case 100002:
                // Vertical layout cycles 0 to 4, going from 0 to 4.
                if (this.verticalLayout) {
                    if (this.scrollRow == 0) {
                        this.scrollRow = 4;
                    } else {
                        --this.scrollRow;
                    }
                    this.selectedIndex = this.scrollRow;
                } else if (this.columns > 1) {
                    if (this.selectedIndex >= 1) {
                        --this.selectedIndex;
                        // Single-row strips scroll left once the selection falls below itemCount -
                        // columns.
                        if (this.rows == 1 && this.columns > 1) {
                            if (this.scrollColumn > 0 && this.selectedIndex < this.itemCount - this.columns) {
                                this.scrollColumn--;
                            }
                        } else if (this.selectedIndex % this.columns == this.columns - 1) {
                            if (this.wrapping) {
                                this.selectedIndex++;
                            } else if (this.totalRows > this.rows && this.selectedIndex / this.columns - this.scrollRow <= this.rows / 2 && this.scrollRow > 0) {
                                this.scrollRow--;
                            }
                        }
                    } else if (!this.wrapping) {
                        // Left from the first cell jumps to the last and scrolls to show it.
                        this.selectedIndex = this.itemCount - 1;
                        if (this.rows == 1 && this.columns > 1) {
                            this.scrollColumn = this.itemCount - this.columns;
                            if (this.scrollColumn < 0) {
                                this.scrollColumn = 0;
                            }
                        } else if (this.totalRows > this.rows) {
                            this.scrollRow = this.totalRows - this.rows;
                        } else {
                            this.scrollRow = 0;
                        }
                    }
                }
                this.notifyEvent(1, this.getSelectedIndex());
                break;
            case 54:
            case 100003:
                if (this.verticalLayout) {
                    // Vertical layout cycles 0 to 4, going from 4 to 0.
                    if (this.scrollRow == 4) {
                        this.scrollRow = 0;
                    } else {
                        ++this.scrollRow;
                    }
                    this.selectedIndex = this.scrollRow;
                } else if (this.columns > 1) {
                    if (this.selectedIndex < this.itemCount - 1) {
                        ++this.selectedIndex;
                        if (this.wrapping) {
                            if (this.selectedIndex % this.columns == 0) {
                                this.selectedIndex--;
                            }
                        } else if (this.rows == 1 && this.columns > 1) {
                            // With one row this is just selectedIndex; e.g. 3 columns at
                            // scrollColumn 0 scroll once index 3 is reached.
                            if (this.selectedIndex / this.rows - this.scrollColumn >= this.columns) {
                                this.scrollColumn++;
                            }
                        } else if (this.totalRows - this.scrollRow > this.rows && this.selectedIndex / this.columns - this.scrollRow >= this.rows / 2) {
                            this.scrollRow++;
                        }
                    } else if (!this.wrapping) {
                        // Right from the last item goes back to the first, with both scrolls
                        // reset.
                        this.selectedIndex = this.scrollRow = this.scrollColumn = 0;
                    }
                }
                this.notifyEvent(1, this.getSelectedIndex());
                break;
            case 56:
            case 100001:
                if (!this.verticalLayout && this.totalRows > 1) {
                    // Scrolls down when the selection is on the last visible row and rows remain
                    // below.
                    if (this.totalRows - this.scrollRow > this.rows && this.selectedIndex / this.columns - this.scrollRow >= this.rows - 1) {
                        this.scrollRow++;
                    }

                    this.selectedIndex += this.columns;
                    // Past the end without wrapping, it returns to the top row's same column: 7
                    // items in 3 columns, index 5 becomes 8, then 8 % 3 = 2.
                    if (this.selectedIndex > this.itemCount - 1) {
                        if (!this.wrapping) {
                            this.scrollRow = 0;
                            this.selectedIndex %= this.columns;
                        } else {
                            this.selectedIndex -= this.columns;
                        }
                    }
                }

                this.notifyEvent(1, this.getSelectedIndex());
        }
    }

    /**
     * Returns true when the tap hit an arrow or a cell; it relies on the rectangles recorded by
     * the most recent paint.
     */
    public boolean handlePointer(int x, int y, GameCanvas canvas) {
        int arrowKey = 0;

        // A tap on a scroll arrow is turned into the matching direction key
        int arrowIndex;
        for (arrowIndex = 0; arrowIndex < 4; ++arrowIndex) {
            if (BattleScreen.contains(x, y, this.arrowBounds[arrowIndex][0], this.arrowBounds[arrowIndex][1], this.arrowBounds[arrowIndex][2], this.arrowBounds[arrowIndex][3])) {
                switch (arrowIndex) {
                    case 0:
                        arrowKey = 100002;
                        break;
                    case 1:
                        arrowKey = 100003;
                        break;
                    case 2:
                        arrowKey = 100000;
                        break;
                    default:
                        arrowKey = 100001;
                }
                break;
            }
        }

        // arrowIndex is below 4 only when the loop broke on a hit.
        if (arrowIndex < 4) {
            canvas.handleKeyEvent(arrowKey);
            return true;
        }

        // Up and down step between rows; list mode, gridLayout and state 120 step along columns
        // instead.
        int prevKey = 100000;
        int nextKey = 100001;
        if (this.listMode || this.gridLayout || GameCanvas.state == 120) {
            prevKey = 100002;
            nextKey = 100003;
        }

        for (int row = 0; row < this.rows; ++row) {
            for (int col = 0; col < this.columns; ++col) {
                if (BattleScreen.contains(x, y, this.textBounds[row][col][0], this.textBounds[row][col][1], this.textBounds[row][col][2], this.textBounds[row][col][3]) || BattleScreen.contains(x, y, this.imageBounds[row][col][0], this.imageBounds[row][col][1], this.imageBounds[row][col][2], this.imageBounds[row][col][3])) {
                    int target;
                    // Plain grids map the hit to scrollRow + row, ignoring the column; gridLayout
                    // uses the unscrolled flat index; list mode and state 120 use scrollColumn +
                    // col.
                    if (!this.listMode && !this.gridLayout && GameCanvas.state != 120) {
                        target = this.scrollRow + row;
                    } else if (!this.listMode && GameCanvas.state != 120) {
                        target = row * this.columns + col;
                    } else {
                        target = this.scrollColumn + col;
                    }

                    // Tapping the selected cell confirms it, otherwise the selection is moved next to the target and stepped onto it
                    if (this.selectedIndex == target) {
                        canvas.handleKeyEvent(100004);
                    } else if (this.selectedIndex > target) {
                        // For example, in one column with selection 5 and target 2, the selection
                        // becomes 3 and the up key moves it to 2.
                        this.selectedIndex = target + 1;
                        canvas.handleKeyEvent(prevKey);
                    } else {
                        this.selectedIndex = target - 1;
                        canvas.handleKeyEvent(nextKey);
                    }
                    return true;
                }
            }
        }

        // Misses leave the selection unchanged.
        return false;
    }
}
