package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The level's tile set layer. A positive cell value v draws image tile v - 1; a negative value -k
 * draws the value held by the k-th byte added with addByte, so those cells animate together.
 */
public final class TileLayer extends TileMap {
    public final void paint(Graphics g) {
        if (cells == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Only the cells under the clip are visited. Negative results are clamped to column 0, and
        // the last column or row to the map's size.
        int firstColumn = Math.max(0, (clipX - offsetX) / tileWidth);
        int lastColumn = Math.min(columns - 1, (clipX + clipWidth - 1 - offsetX) / tileWidth);
        int firstRow = Math.max(0, (clipY - offsetY) / tileHeight);
        // The row count comes from the cell count divided by the columns.
        int lastRow = Math.min(cells.length / columns - 1, (clipY + clipHeight - 1 - offsetY) / tileHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tile = cells[column + row * columns];
                if (tile < 0) {
                    // Animated cell: -1 reads bytes[0], -2 reads bytes[1].
                    tile = bytes[-tile - 1];
                }
                if (tile == 0) {
                    continue;
                }
                // Tile values count from 1, with 0 as empty, so value 1 draws image tile 0.
                tile--;
                int destX = column * tileWidth + offsetX;
                int destY = row * tileHeight + offsetY;
                // The caller's clip comes back before each tile, because clipRect only narrows.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(destX, destY, tileWidth, tileHeight);
                g.drawImage(tileImage, destX - tile % tilesPerRow * tileWidth,
                        destY - tile / tilesPerRow * tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
