package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Switching strip: every period frames it turns between a walkable ledge and an open gap. Level
 * record: tile x, tile y, span, period, start state, one byte each.
 */
public final class Lane
{
    public static Level level;
    private int tileX;
    private int tileY;
    private int span;
    private int period;
    public int state;
    private int startState;
    
    public Lane(final DataInputStream dataInputStream) throws IOException {
        this.tileX = dataInputStream.read();
        this.tileY = dataInputStream.read();
        this.span = dataInputStream.read();
        this.period = dataInputStream.read();
        this.startState = dataInputStream.read();
        // Neither state, so the first update draws the strip.
        this.state = 2;
    }
    
    public final void update() {
        // Skipped unless one end of the strip is inside the visible map.
        if (!Lane.level.contains(this.tileX, this.tileY) && !Lane.level.contains(this.tileX + this.span - 1, this.tileY)) {
            return;
        }
        int newState = this.startState;
        // The strip keeps its start state for period frames, then the other state for period
        // frames. With period 30, frames 0 to 29 show the start state and frames 30 to 59 the
        // other one.
        if ((Board.frameCount / this.period & 0x1) != 0x0) {
            newState = ((newState == 0) ? 1 : 0);
        }
        // Tiles and flags are written only on a change.
        if (newState == this.state) {
            return;
        }
        this.state = newState;
        // Tile 21 is the walkable strip; its top flag row gets the ledge flag.
        final int tile = (newState != 0) ? 21 : 0;
        final short flag = (short)((newState != 0) ? 0x2000 : 0);
        final short[] tileFlags = Level.tileFlags;
        // tileFlags holds two entries for each tile across. This index is the first entry of the
        // strip's leftmost tile, and each tile's pair follows it.
        int index = (this.tileX << 1) + (this.tileY << 1) * Level.rowStride;
        for (int i = 0; i < this.span; i++) {
            Level.tileSet.setCell(this.tileX + i, this.tileY, tile);
            tileFlags[index++] = flag;
            tileFlags[index++] = flag;
        }
    }
}
