package unnamed;

import javax.microedition.lcdui.Image;

public abstract class TileMap extends Layer {
    /** Width, in pixel units, for tiles in this <code>TileMap</code>. */
    public int tileWidth;
    
    /** Height, in pixel units, for tiles in this <code>TileMap</code>. */
    public int tileHeight;
    
    /** Number of columns of tiles in this <code>TileMap</code>. */
    public int columns;
    
    /** The <code>Image</code> containing graphics for tiles in this <code>TileMap</code>. */
    public Image tileImage;
    
    /** The number of tile images in a row of the <code>Image</code>. */
    public int tilesPerRow;
    
    /** Cached list of all the current tiles in this <code>TileMap</code>. */
    public byte[] cells;
    
    /** A growable collection of bytes, for use by implementors of this 
       <code>TileMap</code>. The methods of this class treat this object 
       as opaque: any semantic meaning is given to this object is dependent 
       on the implementing class. */
    public byte[] bytes;
    public int length;
    
    /**
     * A quick reset drops only the cell grid and size, keeping the tile image, tile size and byte
     * collection so they can be reused.
     */
    public final void clear(boolean isQuickReset) {
        cells = null;
        columns = 0;
        height = 0;
        width = 0;
        if (!isQuickReset) {
            tileImage = null;
            bytes = null;
            length = 0;
            tileHeight = tileWidth = 0;
        }
    }
    
    /**
     * Grows the array four bytes at a time when full. Returns the new entry's position as a
     * negative one-based index, e.g. the first byte added returns -1.
     */
    public final int addByte(int b) {
        if (bytes == null || length == bytes.length) {
            byte[] newBytes;
            final int size = length + 4;
            newBytes = new byte[size];
            if (bytes != null) {
                System.arraycopy(bytes, 0, newBytes, 0, length);
                bytes = null;
            }
            bytes = newBytes;
        }
        bytes[length++] = (byte)b;
        return -length;
    }
    
    /**
     * Accepts the index returned by addByte: -1 or 1 both address bytes[0].
     */
    public final void setByte(int aIndex, byte aValue) {
        bytes[Math.abs(aIndex) - 1] = aValue;
    }
    
    public final void setImage(Image image, int nTileWidth, int nTileHeight) {
        tileImage = null;
        tileImage = image;
        // Integer division: a 100-pixel-wide image with 16-pixel tiles gives 6 tiles per row,
        // ignoring the last 4 pixels.
        tilesPerRow = tileImage.getWidth() / nTileWidth;
        tileWidth = nTileWidth;
        tileHeight = nTileHeight;
    }
    
    /**
     * setImage must come first, since width and height are derived from the current tile size. All
     * cells start at zero.
     */
    public final void setSize(int nColumns, int nRows) {
        cells = null;
        columns = nColumns;
        cells = new byte[nColumns * nRows];
        width = nColumns * tileWidth;
        height = nRows * tileHeight;
    }
    
    /**
     * Both nColumns and nRows must be at least 1: the do-while loops run once before testing, and
     * zero would count down past zero. No bounds check is made.
     */
    public final void fillRect(int x, int y, int nColumns, int nRows, int tile) {
        // y is reused as the linear cell index of the top-left corner.
        y = x + y * columns;
        do {
            int nMapIndex = nColumns;
            
            do {
                cells[y++] = (byte)tile;
            } while (--nMapIndex != 0);
            
            // Skips to the same starting column on the next row.
            y += columns - nColumns;
        } while (--nRows != 0);
    }
    
    public final void setCell(int x, int y, int tile) {
        cells[x + y * columns] = (byte)tile;
    }
}
