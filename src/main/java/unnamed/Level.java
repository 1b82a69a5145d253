/*
 * Loads a level map from a stream into a shared tile layer, a scrolling background and a collision
 * flag grid, then answers region queries against that grid. load reads a width byte, a height
 * byte, an image index and one skipped byte, then the background tiles and one flag byte per cell.
 * Each cell becomes a 2x2 block of shorts in the static tileFlags, which findTileWithFlag scans in
 * 8-pixel units. reset clears this state between loads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Level {
    public static TileLayer tileSet = new TileLayer();
    public ScrollingLayer background = new ScrollingLayer();
    public int width;
    public int height;
    /**
     * Number of entries per row of tileFlags, which is twice the map width because each cell spans
     * two entries; set by load.
     */
    public static int rowStride;
    /**
     * Collision flags, one short per 8x8 quarter of a map cell; null until load runs, and null
     * again after reset.
     */
    public static short[] tileFlags;
    /**
     * Inclusive bounds tested by contains.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    /**
     * Background image index that was last loaded; -1 matches no index byte from 0 to 255, so the
     * next load creates the image again.
     */
    private byte currentImageIndex = -1;
    
    /**
     * A quick reset keeps the remembered image index, so an unchanged background image is not
     * created again; a full reset forces it to be reloaded.
     */
    public final void reset(boolean isQuickReset) {
        tileSet.clear(isQuickReset);
        background.reset(isQuickReset);
        tileFlags = null;
        if (!isQuickReset) {
            currentImageIndex = -1;
        }
    }
    
    public Level(MainCanvas screenCanvas) {
    }
    
    public final void load(DataInputStream dis) throws IOException {
        // tileSet is static and shared by all levels, so its image and its two bytes are set up
        // only once, while its tile width is still zero.
        if (tileSet.tileWidth == 0) {
            tileSet.setImage(Image.createImage("/22"), 16, 16);
            tileSet.addByte(24);
            tileSet.addByte(25);
        }
        width = dis.read();
        height = dis.read();
        int imageIndex = dis.read();
        if (imageIndex != currentImageIndex) {
            background.setImage(Image.createImage("/" + (23 + (currentImageIndex = (byte)imageIndex))), 16, 16);
        }
        dis.skip(1L);
        background.setSize(width, height);
        background.readTiles(dis);
        tileSet.setSize(width, height);
        rowStride = width << 1;
        tileFlags = null;
        // Each map cell covers a 2x2 block of entries in tileFlags.
        short[] flags = new short[(width * height << 2)];
        tileFlags = flags;
        short bottomRight = 0;
        short bottomLeft = 0;
        short topRight = 0;
        short topLeft = 0;
        int cell;
        int index;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bottomRight = 0;
                bottomLeft = 0;
                topRight = 0;
                topLeft = 0;
                // The low nibble picks which quarters get a flag: 1 and 8 set all four quarters
                // (16384 or 2048), 2 and 9 set the top pair, 3 sets the bottom pair, and 4 to 7
                // each set a single corner; any other value leaves all four at zero.
                switch ((cell = dis.read()) & 0xf) {
                case 1:
                    bottomRight = (short)16384;
                    bottomLeft = (short)16384;
                    topRight = (short)16384;
                    topLeft = (short)16384;
                    break;
                
                case 2:
                    topRight = (short)8192;
                    topLeft = (short)8192;
                    break;
                
                case 3:
                    bottomRight = (short)8192;
                    bottomLeft = (short)8192;
                    break;
                
                case 4:
                    topLeft = (short)8192;
                    break;
                
                case 5:
                    topRight = (short)8192;
                    break;
                
                case 6:
                    bottomLeft = (short)8192;
                    break;
                
                case 7:
                    bottomRight = (short)8192;
                    break;
                
                case 8:
                    bottomRight = (short)2048;
                    bottomLeft = (short)2048;
                    topRight = (short)2048;
                    topLeft = (short)2048;
                    break;
                
                case 9:
                    topRight = (short)2048;
                    topLeft = (short)2048;
                }
                // Only the highest set high bit is used: 0x80 replaces all four quarters with 64
                // plus the low nibble, while 0x40, 0x20 and 0x10 add 0x80 to the top, left or
                // right pair.
                if ((cell & 0xf0) != 0) {
                    if ((cell & 0x80) != 0) {
                        topLeft = topRight = bottomLeft = bottomRight = (short)(64 | cell & 0xf);
                    } else if ((cell & 0x40) != 0) {
                        topLeft |= 0x80;
                        topRight |= 0x80;
                    } else if ((cell & 0x20) != 0) {
                        topLeft |= 0x80;
                        bottomLeft |= 0x80;
                    } else if ((cell & 0x10) != 0) {
                        topRight |= 0x80;
                        bottomRight |= 0x80;
                    }
                }
                // Example: with width 10, rowStride is 20, so cell (3,2) fills entries 86, 87, 106
                // and 107.
                flags[index = (x << 1) + (y << 1) * rowStride] = topLeft;
                flags[index + 1] = topRight;
                flags[index + rowStride] = bottomLeft;
                flags[index + rowStride + 1] = bottomRight;
            }
        }
    }
    
    public final boolean contains(int x, int y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }
    
    /**
     * Returns the first nonzero flag that shares a bit with flag, or 0 if there is none. The
     * region's 8-pixel entries are scanned row by row from the top-left, and entries outside the
     * array are skipped. Example: left 20 and right 35 give columns 2 to 4, so three entries per
     * row, and nSkip then moves the index to the next row's start column.
     */
    public final int findTileWithFlag(Region r, int flag) {
        int nMapIndex = r.getLeft() >> 3;
        int nColumns = (r.getRight() >> 3) - nMapIndex + 1;
        int nRows = r.getTop() >> 3;
        int flagCount = (r.getBottom() >> 3) - nRows + 1;
        int nSkip = rowStride - nColumns;
        int length = tileFlags.length;
        nMapIndex = nMapIndex + nRows * rowStride;
        nRows = flagCount;
        do {
            flagCount = nColumns;
            
            do {
                if (nMapIndex >= 0 && nMapIndex < length) {
                    int collisionMapTile;
                    if ((collisionMapTile = (short)tileFlags[nMapIndex]) != 0 && (collisionMapTile & flag) != 0) {
                        return collisionMapTile;
                    }
                }
                nMapIndex++;
            } while (--flagCount != 0);
            
            nMapIndex += nSkip;
        } while (--nRows != 0);
        return 0;
    }
}
