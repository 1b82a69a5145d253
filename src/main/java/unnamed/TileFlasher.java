package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Flashing tile strip: marks its cells with a flag and alternates between an off look and a
 * cycling palette.
 */
public final class TileFlasher
{
    public static Level map;
    private int tileX;
    private int tileY;
    private int span;
    private int period;
    public int state;
    private int startState;
    private static byte[] palette;
    
    static {
        TileFlasher.palette = new byte[] { 8, 9, 10, 11 };
    }
    
    public TileFlasher(final short n, final DataInputStream dataInputStream) throws IOException {
        this.tileX = dataInputStream.read();
        this.tileY = dataInputStream.read();
        this.span = dataInputStream.read();
        this.period = dataInputStream.read();
        this.startState = dataInputStream.read();
        this.state = 2;
        final short[] tileFlags = Level.tileFlags;
        // Flag cells are half the size of tile-layer cells, so coordinates and span double.
        int n2 = (this.tileX << 1) + (this.tileY << 1) * Level.rowStride;
        int n3 = this.span << 1;
        final short n4 = (short)(n | 0x200);
        while (n3-- != 0) {
            tileFlags[n2++] = n4;
        }
        final TileLayer tileSet;
        (tileSet = Level.tileSet).setCell(this.tileX, this.tileY, 6);
        // Both ends get cell 6; the middle cells are set by animate.
        tileSet.setCell(this.tileX + this.span - 1, this.tileY, 6);
    }
    
    public final void animate() {
        // Skipped unless one end of the strip is inside the visible map.
        if (!TileFlasher.map.contains(this.tileX, this.tileY) && !TileFlasher.map.contains(this.tileX + this.span - 1, this.tileY)) {
            return;
        }
        final int frameCount;
        int n;
        // The on/off phase flips every period frames; startState decides which phase comes first.
        if (((frameCount = Board.frameCount) / this.period & 0x1) != 0x0) {
            n = ((this.startState == 0) ? 1 : 0);
        }
        else {
            n = this.startState;
        }
        // Once off has been drawn, it is not redrawn.
        if (n == 0 && this.state == 0) {
            return;
        }
        this.state = n;
        int n2;
        int n3;
        if (n == 0) {
            n2 = 6;
            n3 = 0;
        }
        else {
            n2 = (((frameCount & 0x1) != 0x0) ? 7 : 6);
            n3 = TileFlasher.palette[frameCount % this.period % TileFlasher.palette.length];
        }
        final TileLayer tileSet = Level.tileSet;
        final int n4 = this.span - 2;
        int tileX = this.tileX;
        tileSet.setCell(tileX++, this.tileY, n2);
        tileSet.setCell(tileX + n4, this.tileY, n2);
        int n5 = n4;
        while (n5-- != 0) {
            tileSet.setCell(tileX++, this.tileY, n3);
            // Palette values run 8 to 11 and wrap back to 8 along the strip.
            if (n != 0 && n3++ == 11) {
                n3 = 8;
            }
        }
    }
}
