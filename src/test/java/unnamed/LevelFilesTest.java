/*
 * Loads each of the fifteen levels straight from its resource file and checks how the Level,
 * Player2 and Board loaders share one stream. Each resource holds three levels: one byte, then
 * three big-endian shorts, then the bodies. Each short is counted from the byte after itself. For
 * each level the test jumps to its body, resets the canvas, then loads map, player and board in
 * that order. It then checks three things: border tiles are solid, reading stopped exactly where
 * the next body starts, and at least two targets exist. Level 1 must also contain every kind of
 * object and tile flag.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

/** The level files as screen 14 reads them: Level, Player2 and Board each take their part of a body. */
public class LevelFilesTest {
    /**
     * Copies the whole resource "l" + n, found relative to MainCanvas's package, into an array
     * byte by byte until read returns -1.
     */
    static byte[] file(int n) throws Exception {
        InputStream in = MainCanvas.class.getResourceAsStream("l" + n);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Reads a Board field by name; an array counts by its length, and any other value must be an
     * Integer or the cast fails.
     */
    static int count(Object board, String name) throws Exception {
        Object value = Game.field(board, name);
        return value instanceof Object[] ? ((Object[]) value).length : (Integer) value;
    }

    @Test
    public void everyLevelIsClosedAtItsEdgesLoadsToTheEndOfItsBodyAndLevel1HoldsEveryThing() throws Exception {
        Game.toMenu();
        MainCanvas canvas = Game.canvas;
        for (int level = 0; level < 15; level++) {
            byte[] data = file(level / 3);
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            // Skips the leading byte and the shorts of earlier levels in the same file; for level
            // 4, j is 1, so 3 bytes are skipped and bytes 3 and 4 are read as the offset.
            in.skip(1 + level % 3 * 2);
            in.skip(in.readShort());
            // Clears what the previous level left in the canvas before the next body is loaded.
            canvas.level.reset(true);
            canvas.board.releaseResources();
            MainCanvas.camera = new Camera(10);
            canvas.level.load(in);
            Level map = canvas.level;
            for (int x = 0; x < map.width; x++) {
                // On the first and last columns every row is visited; elsewhere y steps by height
                // - 1, so only the top and bottom rows are checked, e.g. height 12 gives y = 0,
                // then 11, then 22 ends the loop.
                for (int y = 0; y < map.height; y += x == 0 || x == map.width - 1 ? 1 : map.height - 1) {
                    assertTrue("level " + (level + 1) + " edge at " + x + ", " + y, (MachineryTest.flag(x, y) & 0x4000) != 0);
                }
            }
            // The three loaders read one stream in turn, so this order must match the body's
            // layout.
            MainCanvas.player.load(in);
            canvas.board.load(in);
            // Bytes consumed so far, since available is what remains of the array.
            int end = data.length - bytes.available();
            int j = level % 3;
            // The third body runs to the end of the file; otherwise the next body starts at 3 +
            // 2(j + 1) plus that level's short, read high byte first and sign-extended as
            // readShort does.
            int next = j == 2 ? data.length : 3 + 2 * (j + 1) + (short) ((data[1 + 2 * (j + 1)] & 255) << 8 | data[2 + 2 * (j + 1)] & 255);
            assertEquals("end of level " + (level + 1), next, end);
            assertTrue(canvas.board.targetsLeft >= 2);
            if (level == 0) {
                Board board = canvas.board;
                for (String name : new String[] { "moverCount", "ghostCount", "flashers", "crumbleCount", "switches", "turretCount" }) {
                    assertTrue(name, count(board, name) >= 1);
                }
                assertTrue(count(board, "enemies") >= 2 && count(board, "conveyorCount") >= 2);
                assertTrue(board.platformCount >= 1 && board.liftCount >= 1);
                int all = 0;
                // ORs together the flags of every tile so each required bit has to appear
                // somewhere.
                for (short flag : Level.tileFlags) {
                    all |= flag;
                }
                // solid, ledge, hazard, edge and hint flags
                assertEquals(0x4000 | 0x2000 | 0x800 | 0x80 | 0x40, all & (0x4000 | 0x2000 | 0x800 | 0x80 | 0x40));
            }
        }
    }
}
