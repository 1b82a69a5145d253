package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingLayer extends Layer {
    /** The width, in pixel units, of tiles in this <code>ScrollingLayer</code>. */
    private int tileWidth;
    
    /** The height, in pixel units, of tiles in this <code>ScrollingLayer</code>. */
    private int tileHeight;
    
    /** The number of rows in this <code>ScrollingLayer</code>. */
    private int rows;
    
    /** The number of columns in this <code>ScrollingLayer</code>. */
    private int columns;
    
    /** The <code>Image</code> that contains the tile graphics for this 
       <code>ScrollingLayer</code>. */
    private Image tileImage;
    
    /** The number of columns of tile images in the contiguous
       <code>ScrollingLayer</code> image. */
    private int imageColumns;
    
    /** The tiles for the base layer of this <code>ScrollingLayer</code>. */
    private byte[] baseTiles;
    
    /** The tiles for the overlay layer of this <code>ScrollingLayer</code>, if any. */
    private byte[] overlayTiles;
    
    /** Whether this <code>ScrollingLayer</code> uses an overlay. */
    public boolean hasOverlay;
    
    /** The buffer off-screen image that contains a cached version of the drawn
       layer, to assist with scrolling. */
    private Image buffer;
    
    /** The graphics for the buffer off-screen image that contains a cached
       version of the drawn layer, to assist with scrolling. */
    private Graphics bufferGraphics;
    
    /** Whether the off-screen image holds valid contents; when false it is
       redrawn completely on the next paint. */
    public boolean cacheValid;
    
    /** The x-coordinate in the off-screen image whose contents are currently
       at the top-left corner of the on-screen image. */
    private int cacheX;
    
    /** The y-coordinate in the off-screen image whose contents are currently
       at the top-left corner of the on-screen image. */
    private int cacheY;
    
    /** The width, in pixels, of the off-screen image that will be used to 
       store the scrolling layer. */
    private int bufferWidth;
    
    /** The height, in pixels, of the off-screen image that will be used to 
       store the scrolling layer. */
    private int bufferHeight;
    
    /** The x-offset for the buffer cache. */
    private int cacheOffsetX;
    
    /** The y-offset for the buffer cache. */
    private int cacheOffsetY;
    
    /** The previous x-offset used when painting. */
    private int lastX;
    
    /** The previous y-offset used when painting. */
    private int lastY;
    
    /** The width, in pixels, of the viewable rectangle for this <code>ScrollingLayer</code>. */
    private int viewWidth;
    
    /** The height, in pixels, of the viewable rectangle for this <code>ScrollingLayer</code>. */
    private int viewHeight;
    
    public final void reset(boolean isQuickReset) {
        overlayTiles = null;
        baseTiles = null;
        rows = 0;
        columns = 0;
        height = 0;
        width = 0;
        if (!isQuickReset) {
            tileHeight = 0;
            tileWidth = 0;
            buffer = null;
            tileImage = null;
            bufferGraphics = null;
            viewHeight = 0;
            viewWidth = 0;
        }
    }
    
    public final void setImage(Image image, int nTileWidth, int nTileHeight) {
        tileImage = null;
        tileImage = image;
        imageColumns = tileImage.getWidth() / nTileWidth;
        tileWidth = nTileWidth;
        tileHeight = nTileHeight;
    }
    
    public final void setSize(int nColumns, int nRows) {
        overlayTiles = null;
        baseTiles = null;
        columns = nColumns;
        rows = nRows;
        baseTiles = new byte[nColumns * nRows];
        overlayTiles = new byte[columns * rows];
        width = columns * tileWidth;
        height = rows * tileHeight;
    }
    
    /**
     * setSize must be called first so both arrays have the map size; readFully throws if the
     * stream ends early.
     */
    public final void readTiles(DataInputStream dis) throws IOException {
        dis.readFully(baseTiles);
        dis.readFully(overlayTiles);
    }
    
    /**
     * The buffer is rebuilt only when the view size changes, then filled with color. Clearing
     * cacheValid forces a full redraw on the next paint either way.
     */
    public final void setViewport(int viewportWidth, int viewportHeight, int color) {
        if (viewWidth != viewportWidth || viewHeight != viewportHeight) {
            viewWidth = viewportWidth;
            viewHeight = viewportHeight;
            // Rounds the view up to whole 16-pixel tiles plus one spare tile, so a partial scroll
            // always has a tile row or column to wrap into: 100 pixels gives 6+1+1 = 8 tiles, 128
            // pixels. Tiles are assumed 16 pixels here.
            bufferWidth = (viewportWidth >> 4) + 1;
            if (viewportWidth % tileWidth != 0) {
                bufferWidth++;
            }
            bufferHeight = (viewportHeight >> 4) + 1;
            if (viewportHeight % tileHeight != 0) {
                bufferHeight++;
            }
            buffer = null;
            bufferGraphics = null;
            bufferWidth <<= 4;
            bufferHeight <<= 4;
            buffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            bufferGraphics.setColor(color);
            bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
        }
        cacheValid = false;
    }
    
    public final void paint(Graphics graphics) {
        if (!super.visible) {
            return;
        }
        
        int x = Math.abs(offsetX);
        int y = Math.abs(offsetY);
        // Scrolling by less than a tile only redraws the newly exposed edges of the buffer.
        scrollCache: {
            // Scrolling is tracked in whole-tile steps: cacheOffsetX/Y hold the negated offset
            // rounded to 16. A jump of a full tile or more on either axis falls back to a full
            // redraw.
            if (cacheValid && (lastX != offsetX || lastY != offsetY)) {
                int edgeX = 0;
                int edgeY = 0;
                int dirtyEdges = 0;
                if (lastX > offsetX) {
                    if (cacheOffsetX - 16 >= offsetX) {
                        if (cacheOffsetX - 32 >= offsetX) {
                            cacheValid = false;
                            break scrollCache;
                        }
                        dirtyEdges = 1;
                        cacheOffsetX -= 16;
                        edgeX = cacheX;
                        // cacheX/Y mark where the view's top-left tile sits in the wrap-around
                        // buffer; stepping it moves the ring, and the freed slot gets the new edge
                        // tiles.
                        if ((cacheX += 16) == bufferWidth) {
                            cacheX = 0;
                        }
                    }
                } else if (offsetX > cacheOffsetX) {
                    if (offsetX - 16 >= cacheOffsetX) {
                        cacheValid = false;
                        break scrollCache;
                    }
                    dirtyEdges = 2;
                    cacheOffsetX += 16;
                    if ((cacheX -= 16) < 0) {
                        cacheX = bufferWidth - 16;
                    }
                    edgeX = cacheX;
                }
                if (lastY > offsetY) {
                    if (cacheOffsetY - 16 >= offsetY) {
                        if (cacheOffsetY - 32 >= offsetY) {
                            cacheValid = false;
                            break scrollCache;
                        }
                        dirtyEdges |= 4;
                        cacheOffsetY -= 16;
                        edgeY = cacheY;
                        if ((cacheY += 16) == bufferHeight) {
                            cacheY = 0;
                        }
                    }
                } else if (offsetY > cacheOffsetY) {
                    if (offsetY - 16 >= cacheOffsetY) {
                        cacheValid = false;
                        break scrollCache;
                    }
                    dirtyEdges |= 8;
                    cacheOffsetY += 16;
                    if ((cacheY -= 16) < 0) {
                        cacheY = bufferHeight - 16;
                    }
                    edgeY = cacheY;
                }
                if (dirtyEdges != 0) {
                    int nColumn = x >> 4;
                    int nRow = y >> 4;
                    int nMapIndex = nColumn + nRow * columns;
                    int nBufferColumns = bufferWidth >> 4;
                    int nBufferRows = bufferHeight >> 4;
                    // Clamps the redrawn strip so it does not read past the right or bottom of the
                    // map.
                    int nColumns = nColumn + nBufferColumns <= columns ? nBufferColumns : columns - nColumn;
                    int nRows = nRow + nBufferRows <= rows ? nBufferRows : rows - nRow;
                    if ((dirtyEdges & 3) != 0) {
                        if ((dirtyEdges & 2) != 0) {
                            drawTiles(edgeX, cacheY, 1, nRows, nMapIndex);
                        } else {
                            drawTiles(edgeX, cacheY, 1, nRows, nMapIndex + nColumns - 1);
                        }
                    }
                    if ((dirtyEdges & 0xC) != 0) {
                        if ((dirtyEdges & 8) != 0) {
                            drawTiles(cacheX, edgeY, nColumns, 1, nMapIndex);
                        } else {
                            drawTiles(cacheX, edgeY, nColumns, 1, nMapIndex + (nRows - 1) * columns);
                        }
                    }
                }
            }
        }
        if (!cacheValid) {
            updateCache();
        }
        int nImageTileHeight = 0;
        int nImageTileWidth = 0;
        int nWidthR = viewWidth;
        int nHeightR = viewHeight;
        // The sub-tile remainder of the offset is added to the ring position; e.g. offset 37 with
        // cacheX 16 starts reading at 21.
        x = cacheX + (x & 0xF);
        y = cacheY + (y & 0xF);
        // When the view runs past the buffer edge, the rest is taken from the wrapped start, so up
        // to four pieces are drawn.
        if (x + viewWidth > bufferWidth) {
            nWidthR = bufferWidth - x;
            nImageTileWidth = viewWidth - nWidthR;
        }
        if (y + viewHeight > bufferHeight) {
            nHeightR = bufferHeight - y;
            nImageTileHeight = viewHeight - nHeightR;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        drawSection(buffer, graphics, x, y, nWidthR, nHeightR, clipX, clipY);
        if (nImageTileWidth != 0) {
            drawSection(buffer, graphics, 0, y, nImageTileWidth, nHeightR, clipX + nWidthR, clipY);
        }
        if (nImageTileHeight != 0) {
            drawSection(buffer, graphics, x, 0, nWidthR, nImageTileHeight, clipX, clipY + nHeightR);
            if (nImageTileWidth != 0) {
                drawSection(buffer, graphics, 0, 0, nImageTileWidth, nImageTileHeight, clipX + nWidthR, clipY + nHeightR);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        lastX = offsetX;
        lastY = offsetY;
    }
    
    /**
     * Clips to the destination rectangle and shifts the image so (actualX, actualY) lands at
     * (screenX, screenY). Anchor 20 is TOP|LEFT.
     */
    public final void drawSection(Image image, Graphics g, int actualX, int actualY, 
            int width, int height, int screenX, int screenY) {
        g.setClip(screenX, screenY, width, height);
        g.drawImage(image, screenX - actualX, screenY - actualY, 20);
    }
    
    /** Draws a block of tiles into the off-screen buffer, wrapping around its edges. */
    private void drawTiles(int cacheX, int cacheY, int columns, int rows, int mapIndex) {
        // Without an overlay the area is cleared first with the current colour, splitting the fill
        // where it wraps past the buffer edge.
        if (!hasOverlay) {
            int wSkip = 0;
            int hSkip = 0;
            int w = columns << 4;
            int h = rows << 4;
            if (cacheX + w > bufferWidth) {
                wSkip = w - (w = bufferWidth - cacheX);
            }
            if (cacheY + h > bufferHeight) {
                hSkip = h - (h = bufferHeight - cacheY);
            }
            bufferGraphics.fillRect(cacheX, cacheY, w, h);
            if (wSkip != 0) {
                bufferGraphics.fillRect(0, cacheY, wSkip, h);
            }
            if (hSkip != 0) {
                bufferGraphics.fillRect(cacheX, 0, w, hSkip);
            }
        }
        do {
            int columnsLeft = columns;
            int nDestX = cacheX;
            
            do {
                 bufferGraphics.setClip(nDestX, cacheY, 16, 16);
                 int tile;
                 // Overlay tile is drawn first, so the base tile draws over it. Tile 0 means
                 // empty; tile n draws image tile n-1.
                 if (hasOverlay && (tile = overlayTiles[mapIndex]) != 0) {
                     int nTileNum = tile - 1;
                     int nTileRow = nTileNum / imageColumns;
                     bufferGraphics.drawImage(tileImage, nDestX - nTileNum % imageColumns * tileWidth, cacheY - nTileRow * tileHeight, 20);
                 }
                 if ((tile = baseTiles[mapIndex++]) != 0) {
                     int nTileNum = tile - 1;
                     int nTileRow = nTileNum / imageColumns;
                     bufferGraphics.drawImage(tileImage, nDestX - nTileNum % imageColumns * tileWidth, cacheY - nTileRow * tileHeight, 20);
                 }
                 nDestX += 16;
                 if (nDestX == bufferWidth) {
                     nDestX = 0;
                 }
            } while (--columnsLeft != 0);
            // Moves mapIndex to the start column of the next map row; this.columns is the map
            // width, columns the block width.
            mapIndex += this.columns - columns;
            cacheY += 16;
            if (cacheY == bufferHeight) {
                cacheY = 0;
            }
        } while (--rows != 0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
    }
    
    /** Redraw the whole off-screen buffer for the 
       current scroll position. */
    private void updateCache() {
        int nRows;
        int nColumns;
        int absX;
        cacheValid = true;
        // Near the right or bottom edge only the remaining map tiles are drawn, rounded up to a
        // whole tile.
        if ((absX = Math.abs(offsetX)) + bufferWidth <= width) {
            nColumns = bufferWidth >> 4;
        } else {
            nColumns = width - absX >> 4;
            if ((width - absX) % tileWidth != 0) {
                nColumns++;
            }
        }
        int absY;
        if ((absY = Math.abs(offsetY)) + bufferHeight <= height) {
            nRows = bufferHeight >> 4;
        } else {
            nRows = height - absY >> 4;
            if ((height - absY) % tileHeight != 0) {
                nRows++;
            }
        }
        cacheX = 0;
        cacheY = 0;
        int mapIndex = (absX >> 4) + (absY >> 4) * columns;
        drawTiles(cacheX, cacheY, nColumns, nRows, mapIndex);
        // Masking clears the low four bits, e.g. offset -37 gives cacheOffsetX -32.
        cacheOffsetX = -(Math.abs(lastX = offsetX) & 0xFFFFFFF0);
        cacheOffsetY = -(Math.abs(lastY = offsetY) & 0xFFFFFFF0);
    }
}
