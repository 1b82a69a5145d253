/*
 * Drives a horizontal strip of tiles that switches between an off and an on look on a timer. The
 * constructor reads the strip's position, span, period and starting state, and stamps index |
 * 0x200 into Level.tileFlags so Player2 can look it up and take damage while state is nonzero.
 * animate redraws the strip from Board.frameCount only while map contains one of its end tiles.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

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
    
    public TileFlasher(final short index, final DataInputStream dataInputStream) throws IOException {
        this.tileX = dataInputStream.read();
        this.tileY = dataInputStream.read();
        this.span = dataInputStream.read();
        this.period = dataInputStream.read();
        this.startState = dataInputStream.read();
        this.state = 2;
        final short[] tileFlags = Level.tileFlags;
        // Flag cells run at twice the tile resolution: tile (3, 2) starts at cell 6 + 4 *
        // rowStride and fills 2 * span cells of that row.
        int cell = (this.tileX << 1) + (this.tileY << 1) * Level.rowStride;
        int count = this.span << 1;
        final short flag = (short)(index | 0x200);
        while (count-- != 0) {
            tileFlags[cell++] = flag;
        }
        final TileLayer tileSet;
        (tileSet = Level.tileSet).setCell(this.tileX, this.tileY, 6);
        tileSet.setCell(this.tileX + this.span - 1, this.tileY, 6);
    }
    
    public final void animate() {
        if (!TileFlasher.map.contains(this.tileX, this.tileY) && !TileFlasher.map.contains(this.tileX + this.span - 1, this.tileY)) {
            return;
        }
        final int frameCount;
        int newState;
        // Every period frames the strip flips between startState and its opposite.
        if (((frameCount = Board.frameCount) / this.period & 0x1) != 0x0) {
            newState = ((this.startState == 0) ? 1 : 0);
        }
        else {
            newState = this.startState;
        }
        // An off strip already drawn off is not redrawn.
        if (newState == 0 && this.state == 0) {
            return;
        }
        this.state = newState;
        int endTile;
        int middleTile;
        if (newState == 0) {
            endTile = 6;
            middleTile = 0;
        }
        else {
            endTile = (((frameCount & 0x1) != 0x0) ? 7 : 6);
            middleTile = TileFlasher.palette[frameCount % this.period % TileFlasher.palette.length];
        }
        final TileLayer tileSet = Level.tileSet;
        final int middleCount = this.span - 2;
        int tileX = this.tileX;
        tileSet.setCell(tileX++, this.tileY, endTile);
        tileSet.setCell(tileX + middleCount, this.tileY, endTile);
        int i = middleCount;
        while (i-- != 0) {
            tileSet.setCell(tileX++, this.tileY, middleTile);
            // Middle tiles cycle 8, 9, 10, 11 along the strip while on.
            if (newState != 0 && middleTile++ == 11) {
                middleTile = 8;
            }
        }
    }
}
