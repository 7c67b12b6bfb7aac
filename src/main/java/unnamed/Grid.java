/*
 * Loads a tile map from a binary resource and draws the part of it that shows through a fixed-size
 * view at a scroll position. The data comes from the resource pack when it has the path, otherwise
 * from a class resource passed through Codec.decode. Layer type 0 holds a grid with two tile
 * layers and a flag byte per cell. Layer type 1 holds a flag grid plus lists of placed sprite
 * frames drawn under and over other content. For cached type 0 maps, draw keeps an off-screen
 * image as a wrapping ring buffer: redrawCache repaints only the cells that scroll in, and the
 * image is copied out in up to four clipped pieces. Call setViewPosition before draw, and call
 * drawOverlay after draw in the same frame.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Grid {
    public byte layerType;
    /**
     * Static, so every Grid shares one tile size and the most recent load sets it for all of them,
     * including the cache sizing of grids built earlier.
     */
    public static short tileWidth;
    public static short tileHeight;
    public short columns;
    public short rows;
    public short mapPixelWidth;
    public short mapPixelHeight;
    int backgroundColor;
    Image[] tileImages;
    /**
     * Per cell, the low nibble picks the image for the top layer tile and the high nibble picks
     * the image for the bottom layer tile.
     */
    private byte[][] tileIndexGrid;
    /**
     * Tile numbers start at 1 and 0 means an empty cell, so draws subtract 1 and skip negative
     * results.
     */
    public byte[][] topLayerGrid;
    public byte[][] bottomLayerGrid;
    /**
     * Bits 0 to 2 go to the top layer draw and bits 4 to 6 to the bottom layer draw. Bit 3 blocks
     * walking. Bit 7 moves the bottom tile from the normal pass to the overlay pass in drawLayer.
     */
    private byte[][] cellFlags;
    /**
     * Each byte packs an image index in its high nibble and a frame in its low nibble. animX and
     * animY give map pixel positions at matching indexes.
     */
    private byte[] animFrames;
    private short[] animX;
    private short[] animY;
    /**
     * Same packing as animFrames, but drawOverlay draws these instead of draw.
     */
    private byte[] overlayFrames;
    private short[] overlayX;
    private short[] overlayY;
    /**
     * Parallel to tileNames, and searched linearly by getTileName.
     */
    private int[] tileIds;
    private String[] tileNames;
    private short viewWidth;
    private short viewHeight;
    private short viewX;
    private short viewY;
    /**
     * When set, the next cached draw clears the whole cache and repaints every cell instead of
     * only the cells that scrolled in.
     */
    public boolean needsRedraw = true;
    private boolean cacheEnabled = true;
    private Image cacheImage;
    private Graphics cacheGraphics;
    /**
     * The map column and row range held in the cache. The end is always the start plus cacheCols -
     * 1 or cacheRows - 1.
     */
    private int cachedStartCol;
    private int cachedStartRow;
    private int cacheCols;
    private int cacheRows;
    private int cacheWidth;
    private int cacheHeight;
    private int cachedEndCol;
    private int cachedEndRow;
    /**
     * Any positive value shifts all drawing by 2 pixels on both axes: odd levels give +2 (-2 + 4)
     * and even levels give -2.
     */
    public int wobbleLevel;
    private int wobbleOffsetX;
    private int wobbleOffsetY;

    /**
     * If loading throws, the trace is printed and construction goes on to buildCache with whatever
     * fields were set.
     */
    public Grid(ResourcePack pack, String path, int width, int height, boolean cacheEnabled) {
        viewWidth = (short) width;
        viewHeight = (short) height;
        this.cacheEnabled = cacheEnabled;
        try {
            loadData(pack, path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        buildCache();
    }

    /**
     * buildCache reads the tile size, so pass rebuild when that may change. Otherwise the existing
     * cache is only marked for a full repaint.
     */
    public final void reload(ResourcePack pack, String path, boolean rebuild) {
        try {
            loadData(pack, path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (rebuild) {
            buildCache();
        } else {
            needsRedraw = true;
        }
    }

    /**
     * Stream layout: layer type, image count and image names, tile width and height, columns and
     * rows, background color, a body for the layer type, then the id and name table. Counts are
     * single bytes and sizes are shorts. An IOException partway through is printed, and the fields
     * read before it keep their new values.
     */
    private final void loadData(ResourcePack pack, String path) throws IOException {
        byte[] data;
        if (pack != null && pack.hasResource(path)) {
            data = pack.getEntryBytes(path);
        } else {
            data = Codec.decode(GameUtil.readAll(this.getClass().getResourceAsStream(path)));
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            try {
                this.layerType = dataStream.readByte();
                byte imageCount = dataStream.readByte();
                this.tileImages = new Image[imageCount];

                for (int i = 0; i < imageCount; ++i) {
                    this.tileImages[i] = this.loadImage(pack, dataStream.readUTF());
                }

                tileWidth = dataStream.readShort();
                tileHeight = dataStream.readShort();
                this.columns = dataStream.readShort();
                this.rows = dataStream.readShort();
                this.backgroundColor = dataStream.readInt();
                if (this.layerType == 0) {
                    this.tileIndexGrid = new byte[this.columns][this.rows];
                    this.topLayerGrid = new byte[this.columns][this.rows];
                    this.bottomLayerGrid = new byte[this.columns][this.rows];
                    this.cellFlags = new byte[this.columns][this.rows];

                    // Cells are stored column by column, each as four bytes: image nibbles, top
                    // tile, bottom tile, flags.
                    for (int col = 0; col < this.columns; ++col) {
                        for (int row = 0; row < this.rows; ++row) {
                            this.tileIndexGrid[col][row] = dataStream.readByte();
                            this.topLayerGrid[col][row] = dataStream.readByte();
                            this.bottomLayerGrid[col][row] = dataStream.readByte();
                            this.cellFlags[col][row] = dataStream.readByte();
                        }
                    }
                } else if (this.layerType == 1) {
                    this.cellFlags = new byte[this.columns][this.rows];

                    for (int col = 0; col < this.columns; ++col) {
                        for (int row = 0; row < this.rows; ++row) {
                            this.cellFlags[col][row] = dataStream.readByte();
                        }
                    }

                    // Type 1 files give only flags per cell, then two sprite lists of frame byte,
                    // x short and y short.
                    byte animCount = dataStream.readByte();
                    this.animFrames = new byte[animCount];
                    this.animX = new short[animCount];
                    this.animY = new short[animCount];

                    for (int i = 0; i < animCount; ++i) {
                        this.animFrames[i] = dataStream.readByte();
                        this.animX[i] = dataStream.readShort();
                        this.animY[i] = dataStream.readShort();
                    }

                    byte overlayCount = dataStream.readByte();
                    this.overlayFrames = new byte[overlayCount];
                    this.overlayX = new short[overlayCount];
                    this.overlayY = new short[overlayCount];

                    for (int i = 0; i < overlayCount; ++i) {
                        this.overlayFrames[i] = dataStream.readByte();
                        this.overlayX[i] = dataStream.readShort();
                        this.overlayY[i] = dataStream.readShort();
                    }
                }

                // The id table follows the body for both layer types.
                byte idCount = dataStream.readByte();
                this.tileIds = new int[idCount];
                this.tileNames = new String[idCount];

                for (int i = 0; i < idCount; ++i) {
                    this.tileIds[i] = dataStream.readInt();
                    this.tileNames[i] = dataStream.readUTF();
                }

                // Pixel size of the whole map, cast to short. For example, 16 pixel tiles and 100
                // columns give 1600.
                this.mapPixelWidth = (short) (tileWidth * this.columns);
                this.mapPixelHeight = (short) (tileHeight * this.rows);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }

                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

    }

    /**
     * Only type 0 maps with caching get a cache. One column and row of slack is added, plus one
     * more when the view is not a whole number of tiles. For example, a 240 wide view with 16
     * pixel tiles gives 16 columns, and 250 with 24 pixel tiles gives 10 + 1 + 1 = 12. This lets a
     * view at any sub-tile offset fit inside.
     */
    private void buildCache() {
        if (this.cacheEnabled && this.layerType == 0) {
            System.gc();
            this.cacheCols = this.viewWidth / tileWidth + 1;
            this.cacheRows = this.viewHeight / tileHeight + 1;
            if (this.viewWidth % tileWidth != 0) {
                ++this.cacheCols;
            }

            if (this.viewHeight % tileHeight != 0) {
                ++this.cacheRows;
            }

            this.cacheWidth = this.cacheCols * tileWidth;
            this.cacheHeight = this.cacheRows * tileHeight;
            this.cacheImage = Image.createImage(this.cacheWidth, this.cacheHeight);
            this.cacheGraphics = this.cacheImage.getGraphics();
            this.needsRedraw = true;
        }
    }

    public void setViewPosition(int x, int y) {
        this.viewX = (short) x;
        this.viewY = (short) y;
    }

    /**
     * Integer division truncates toward zero, so pixels -1 to -15 with 16 pixel tiles give cell 0,
     * not -1.
     */
    public short toCellX(short pixel) {
        return (short) (pixel / tileWidth);
    }

    public short toCellY(short pixel) {
        return (short) (pixel / tileHeight);
    }

    private int getTileImageIndex(byte value) {
        // The mask drops sign extension, so byte 0xA3 gives image 10 and getTileFrame gives frame
        // 3.
        return (value & 255) >> 4;
    }

    private int getTileFrame(byte value) {
        return value & 15;
    }

    /**
     * The id must fall in 0 to columns * rows - 1. The first matching entry wins, and no match
     * gives null.
     */
    public String getTileName(int tileId) {
        if (tileId >= 0 && tileId < this.columns * this.rows) {
            for (int idx = 0; idx < this.tileIds.length; ++idx) {
                if (this.tileIds[idx] == tileId) {
                    return this.tileNames[idx];
                }
            }
        }

        return null;
    }

    /**
     * The clip set here stays on the Graphics after return. The wobble offsets computed here are
     * reused by drawOverlay.
     */
    public void draw(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, this.viewWidth, this.viewHeight);
        int lastCol;
        int lastRow;
        int srcY;
        int firstRow;
        if (this.wobbleLevel > 0) {
            this.wobbleOffsetY = this.wobbleOffsetX = -2 + (this.wobbleLevel & 1) * 4;
        } else {
            this.wobbleOffsetY = this.wobbleOffsetX = 0;
        }

        if (this.layerType == 1) {
            for (srcY = 0; srcY < this.animFrames.length; ++srcY) {
                GameUtil.drawImage(graphics, this.tileImages[this.getTileImageIndex(this.animFrames[srcY])], x + (this.animX[srcY] - this.viewX) + this.wobbleOffsetX, y + (this.animY[srcY] - this.viewY) + this.wobbleOffsetY, this.getTileFrame(this.animFrames[srcY]));
            }
        } else if (this.cacheEnabled && this.cacheImage != null) {
            // srcY and firstRow hold the first visible column and row. lastCol and lastRow hold the last
            // column and row the cache can hold from there.
            srcY = this.viewX / tileWidth;
            // For example, viewX 40 with 16 pixel tiles and 16 cache columns gives first column 2
            // and last column 17.
            lastCol = srcY + this.cacheCols - 1;
            firstRow = this.viewY / tileHeight;
            lastRow = firstRow + this.cacheRows - 1;
            int startCol;
            int endCol;
            if (this.needsRedraw) {
                this.needsRedraw = false;
                this.cacheGraphics.setColor(this.backgroundColor);
                this.cacheGraphics.fillRect(0, 0, this.cacheWidth, this.cacheHeight);
                this.redrawCache(srcY, firstRow, lastCol, lastRow);
                this.cachedStartCol = srcY;
                this.cachedEndCol = lastCol;
                this.cachedStartRow = firstRow;
                this.cachedEndRow = lastRow;
            }

            // Only the columns that scrolled into view are redrawn into the wrapping cache
            if (this.cachedStartCol != srcY) {
                // Scrolling left repaints from the new first column up to the old first column
                // minus one. This is capped at lastCol so a jump wider than the cache repaints
                // each slot once. For example, cached 5 to 20 and now 3 repaints 3 to 4.
                if (srcY < this.cachedStartCol) {
                    startCol = srcY;
                    endCol = this.cachedStartCol - 1;
                    if (endCol > lastCol) {
                        endCol = lastCol;
                    }
                } else {
                    // Scrolling right repaints from the old last column plus one, raised to the
                    // new first column when the jump goes past it. For example, cached 2 to 17 and
                    // new range 4 to 19 repaints 18 to 19.
                    startCol = this.cachedEndCol + 1;
                    endCol = lastCol;
                    if (startCol < srcY) {
                        startCol = srcY;
                    }
                }

                // This uses the old row range because rows are updated after it. The row step then
                // spans the new columns, so the corner block of a diagonal scroll is painted
                // there.
                this.redrawCache(startCol, this.cachedStartRow, endCol, this.cachedEndRow);
                this.cachedStartCol = srcY;
                this.cachedEndCol = lastCol;
            }

            if (this.cachedStartRow != firstRow) {
                if (firstRow < this.cachedStartRow) {
                    // startCol and endCol are reused here to hold the row range to repaint.
                    startCol = firstRow;
                    endCol = this.cachedStartRow - 1;
                    if (endCol > lastRow) {
                        endCol = lastRow;
                    }
                } else {
                    startCol = this.cachedEndRow + 1;
                    endCol = lastRow;
                    if (startCol < firstRow) {
                        startCol = firstRow;
                    }
                }

                this.redrawCache(this.cachedStartCol, startCol, this.cachedEndCol, endCol);
                this.cachedStartRow = firstRow;
                this.cachedEndRow = lastRow;
            }

            // These are the view edges' positions inside the wrapped cache. For example, cache
            // width 256, viewX 300 and view width 240 give 44 and 540 % 256 = 28. The right edge
            // is then lower than the left, so the horizontal copy is split in two.
            startCol = this.viewX % this.cacheWidth;
            endCol = (this.viewX + this.viewWidth) % this.cacheWidth;
            int cacheTop = this.viewY % this.cacheHeight;
            int cacheBottom = (this.viewY + this.viewHeight) % this.cacheHeight;
            // The background fill covers the strip left bare when the wobble offset shifts the
            // cache image.
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, y, this.viewWidth, this.viewHeight);
            // The cache wraps around, so the view may need up to four pieces of it
            if (endCol > startCol) {
                if (cacheBottom > cacheTop) {
                    // Neither axis wraps, so one copy with the cache origin moved left and up
                    // fills the view.
                    graphics.drawImage(this.cacheImage, -startCol + x + this.wobbleOffsetX, -cacheTop + y + this.wobbleOffsetY, 0);
                } else {
                    // Only rows wrap: the top piece is cacheHeight - cacheTop tall, and the piece
                    // from the top of the cache goes right below it with height cacheBottom.
                    graphics.setClip(this.wobbleOffsetX + x, this.wobbleOffsetY + y, this.viewWidth, this.cacheHeight - cacheTop);
                    graphics.drawImage(this.cacheImage, -startCol + x + this.wobbleOffsetX, -cacheTop + y + this.wobbleOffsetY, 0);
                    graphics.setClip(this.wobbleOffsetX + x, this.cacheHeight - cacheTop + y + this.wobbleOffsetY, this.viewWidth, cacheBottom);
                    graphics.drawImage(this.cacheImage, -startCol + x + this.wobbleOffsetX, this.cacheHeight - cacheTop + y + this.wobbleOffsetY, 0);
                }
            } else if (cacheBottom > cacheTop) {
                // Only columns wrap: the left piece is cacheWidth - startCol wide, and the piece
                // from the cache's left edge follows it with width endCol.
                graphics.setClip(this.wobbleOffsetX + x, this.wobbleOffsetY + y, this.cacheWidth - startCol, this.viewHeight);
                graphics.drawImage(this.cacheImage, -startCol + x + this.wobbleOffsetX, -cacheTop + y + this.wobbleOffsetY, 0);
                graphics.setClip(this.cacheWidth - startCol + x + this.wobbleOffsetX, this.wobbleOffsetY + y, endCol, this.viewHeight);
                graphics.drawImage(this.cacheImage, this.cacheWidth - startCol + x + this.wobbleOffsetX, -cacheTop + y + this.wobbleOffsetY, 0);
            } else {
                // Both axes wrap, so the view is built from four quadrants of the cache, each
                // clipped to its share.
                graphics.setClip(this.wobbleOffsetX + x, this.wobbleOffsetY + y, this.cacheWidth - startCol, this.cacheHeight - cacheTop);
                graphics.drawImage(this.cacheImage, -startCol + x + this.wobbleOffsetX, -cacheTop + y + this.wobbleOffsetY, 0);
                graphics.setClip(this.cacheWidth - startCol + x + this.wobbleOffsetX, this.wobbleOffsetY + y, endCol, this.cacheHeight - cacheTop);
                graphics.drawImage(this.cacheImage, this.cacheWidth - startCol + x + this.wobbleOffsetX, -cacheTop + y + this.wobbleOffsetY, 0);
                graphics.setClip(this.wobbleOffsetX + x, this.cacheHeight - cacheTop + y + this.wobbleOffsetY, this.cacheWidth - startCol, cacheBottom);
                graphics.drawImage(this.cacheImage, -startCol + x + this.wobbleOffsetX, this.cacheHeight - cacheTop + y + this.wobbleOffsetY, 0);
                graphics.setClip(this.cacheWidth - startCol + x + this.wobbleOffsetX, this.cacheHeight - cacheTop + y + this.wobbleOffsetY, endCol, cacheBottom);
                graphics.drawImage(this.cacheImage, this.cacheWidth - startCol + x + this.wobbleOffsetX, this.cacheHeight - cacheTop + y + this.wobbleOffsetY, 0);
            }
        } else {
            // Without a cache, every visible cell is drawn straight to the target each frame.
            graphics.setColor(this.backgroundColor);
            graphics.fillRect(x, y, this.viewWidth, this.viewHeight);
            this.drawLayer(graphics, x, y, false);
        }

    }

    /**
     * Type 1 draws the overlay sprite list with the wobble offsets from the last draw. Type 0
     * draws only bottom layer tiles whose bit 7 is set.
     */
    public void drawOverlay(Graphics graphics, int x, int y) {
        if (this.layerType == 1) {
            for (int idx = 0; idx < this.overlayFrames.length; ++idx) {
                GameUtil.drawImage(graphics, this.tileImages[this.getTileImageIndex(this.overlayFrames[idx])], x + (this.overlayX[idx] - this.viewX) + this.wobbleOffsetX, y + (this.overlayY[idx] - this.viewY) + this.wobbleOffsetY, this.getTileFrame(this.overlayFrames[idx]));
            }
        } else {
            this.drawLayer(graphics, x, y, true);
        }

    }

    public void drawLayer(Graphics graphics, int x, int y, boolean foregroundOnly) {

        // The visible range is clamped to the map. The end is exclusive, one past the cell under
        // the right or bottom edge. For example, viewX 40 and width 240 with 16 pixel tiles give
        // columns 2 up to min(columns, 18).
        short startCol = this.toCellX(this.viewX);
        short startRow = this.toCellY(this.viewY);
        if (startCol < 0) {
            startCol = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        int endCol = Math.min(this.columns, this.toCellX((short) (this.viewX + this.viewWidth)) + 1);
        int endRow = Math.min(this.rows, this.toCellY((short) (this.viewY + this.viewHeight)) + 1);

        for (int col = startCol; col < endCol; ++col) {
            for (int row = startRow; row < endRow; ++row) {
                if (col >= 0 && row >= 0 && col < this.columns && row < this.rows) {
                    int px = col * tileWidth - this.viewX + this.wobbleOffsetX + x;
                    int py = row * tileHeight - this.viewY + this.wobbleOffsetY + y;
                    int idx;
                    // The foreground pass draws only bottom tiles flagged with bit 7. The normal
                    // pass draws the top tile and then the unflagged bottom tiles, so each bottom
                    // tile appears in one pass.
                    if (foregroundOnly) {
                        idx = (this.bottomLayerGrid[col][row] & 255) - 1;
                        if (idx >= 0 && this.hasCellFlag(this.cellFlags[col][row], (byte) 1)) {
                            GameUtil.drawTileFromSheet(graphics, this.tileImages[(this.tileIndexGrid[col][row] & 255) >>> 4], idx, tileWidth, tileHeight, this.getCellFlagValue(this.cellFlags[col][row], (byte) 1), px, py);
                        }
                    } else {
                        idx = (this.topLayerGrid[col][row] & 255) - 1;
                        if (idx >= 0) {
                            GameUtil.drawTileFromSheet(graphics, this.tileImages[this.tileIndexGrid[col][row] & 15], idx, tileWidth, tileHeight, this.getCellFlagValue(this.cellFlags[col][row], (byte) 0), px, py);
                        }

                        idx = (this.bottomLayerGrid[col][row] & 255) - 1;
                        if (idx >= 0 && !this.hasCellFlag(this.cellFlags[col][row], (byte) 1)) {
                            GameUtil.drawTileFromSheet(graphics, this.tileImages[(this.tileIndexGrid[col][row] & 255) >>> 4], idx, tileWidth, tileHeight, this.getCellFlagValue(this.cellFlags[col][row], (byte) 1), px, py);
                        }
                    }
                }
            }
        }

    }

    /**
     * The cell range is inclusive. Each cell lands in cache slot col % cacheCols and row %
     * cacheRows. Each slot is filled with background before drawing, so old content is erased and
     * cells outside the map stay blank.
     */
    public void redrawCache(int startCol, int startRow, int endCol, int endRow) {
        this.cacheGraphics.setColor(this.backgroundColor);

        for (int col = startCol; col <= endCol; ++col) {
            int px = col % this.cacheCols * tileWidth;

            for (int row = startRow; row <= endRow; ++row) {
                int py = row % this.cacheRows * tileHeight;
                this.cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                this.cacheGraphics.fillRect(px, py, tileWidth, tileHeight);
                if (col >= 0 && col < this.columns && row >= 0 && row < this.rows) {
                    int idx = (this.topLayerGrid[col][row] & 255) - 1;
                    if (idx >= 0) {
                        GameUtil.drawTileFromSheet(this.cacheGraphics, this.tileImages[this.tileIndexGrid[col][row] & 15], idx, tileWidth, tileHeight, this.getCellFlagValue(this.cellFlags[col][row], (byte) 0), px, py);
                    }

                    idx = (this.bottomLayerGrid[col][row] & 255) - 1;
                    if (idx >= 0) {
                        this.cacheGraphics.setClip(px, py, tileWidth, tileHeight);
                        GameUtil.drawTileFromSheet(this.cacheGraphics, this.tileImages[(this.tileIndexGrid[col][row] & 255) >>> 4], idx, tileWidth, tileHeight, this.getCellFlagValue(this.cellFlags[col][row], (byte) 1), px, py);
                    }
                }
            }
        }

    }

    // Layer 0 uses bit 3 of the flags, layer 1 uses bit 7
    private boolean hasCellFlag(byte flags, byte layer) {
        // Layer 0 tests bit 3 and any other layer value tests bit 7. For example, flags 0x88 set
        // both.
        if (layer == 0) {
            if (((flags & 255) >> 3 & 1) == 1) {
                return true;
            }
        } else if (((flags & 255) >> 7 & 1) == 1) {
            return true;
        }

        return false;
    }

    private int getCellFlagValue(byte flags, byte layer) {
        // Flags 0x5B give 3 for layer 0 (bits 0 to 2) and 5 for other layers (bits 4 to 6).
        return layer == 0 ? flags & 7 : (flags & 255) >> 4 & 7;
    }

    public boolean isWalkableAt(int x, int y) {
        // The x >= 0 and y >= 0 checks are needed because truncating division maps small negatives
        // to cell 0. Points off the map count as not walkable.
        int col = x / tileWidth;
        int row = y / tileHeight;
        return x >= 0 && col < this.columns && y >= 0 && row < this.rows ? this.isCellOpen(col, row) : false;
    }

    public boolean isCellOpen(int col, int row) {
        // No bounds check here, so the caller must pass a cell inside the map. Cells with bit 3
        // set are blocked.
        return !hasCellFlag(this.cellFlags[col][row], (byte) 0);
    }

    public boolean isCellIndexOpen(int index) {
        // The index is row major: with 20 columns, index 45 is column 5, row 2.
        return this.isCellOpen(index % this.columns, index / this.columns);
    }

    public void tintCache(int argb) {
        // Only a built cache has cacheGraphics. The tint stays in the cached pixels, and only a
        // full repaint through needsRedraw removes it everywhere, since scrolling repaints only
        // new cells.
        GameUtil.fillRectAlpha(this.cacheGraphics, argb, 0, 0, this.cacheImage.getWidth(), this.cacheImage.getHeight());
    }

    private Image loadImage(ResourcePack pack, String name) {
        // The pack is tried first, and GameUtil.loadImage is the fallback when there is no pack or
        // it has no such image.
        Image image = null;
        if (pack != null) {
            image = pack.getImage(name);
        }

        if (image == null) {
            image = GameUtil.loadImage(name);
        }

        return image;
    }
}
