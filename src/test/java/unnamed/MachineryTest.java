/*
 * Drives level 1 in the running game and checks its moving parts. Each test places the player
 * sprite at fixed coordinates and waits for a position, a tile flag or a tile cell to change. The
 * flag helper reads the shared Level.tileFlags array, so these checks see the same tile state the
 * game updates.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Conveyors, crumbling tiles, platform and lift, switching strip and turret on level 1. */
public class MachineryTest {
    /**
     * Each tile takes two entries across and two rows down in tileFlags, and only its first entry
     * is read; tile (28, 6) is entry 56 + 12 * rowStride.
     */
    static int flag(int tileX, int tileY) {
        return Level.tileFlags[(tileX << 1) + (tileY << 1) * Level.rowStride];
    }

    @Test
    public void conveyorsCarryThePlayerTheirWay() throws Exception {
        Game.inLevel1();
        Game.place(212, 184);
        Game.waitFor("a ride right", () -> Game.sprite().x >= 230);
        Game.place(292, 184);
        Game.waitFor("a ride left", () -> Game.sprite().x <= 274);
    }

    @Test
    public void aCrumblingTileGivesWayAndClearsItsFlags() throws Exception {
        Game.newGame(false);
        // Before the player steps on it the crumbling tile carries only 0x100; once it has given
        // way all its flags are zero.
        assertEquals(0x100, flag(28, 6));
        Game.place(444, 72);
        Game.waitFor("the tile to crumble", () -> flag(28, 6) == 0);
        Game.waitFor("the fall", () -> Game.sprite().y > 72);
    }

    @Test
    public void thePlatformCarriesThePlayerSidewaysAndTheLiftUpAndDown() throws Exception {
        Game.inLevel1();
        Board board = Game.canvas.board;
        Actor platform = board.actors[0];
        Actor lift = board.actors[1];
        // The player drops onto the platform; while it rides, y stays 72 and x stays equal to the
        // platform's x.
        Game.place(platform.x, 72);
        int x = Game.sprite().x;
        Game.waitFor("the platform to carry the player", () -> Math.abs(Game.sprite().x - x) >= 8);
        assertEquals(72, Game.sprite().y);
        assertEquals(platform.x, Game.sprite().x);

        // Waiting for the lift's low point before placing the player 40 above it; standing on the
        // lift puts the sprite 24 above lift.y.
        Game.waitFor("the lift low", () -> lift.y >= 150);
        Game.place(lift.x, lift.y - 40);
        Game.waitFor("the player on the lift", () -> Game.sprite().y == lift.y - 24);
        int y = Game.sprite().y;
        Game.waitFor("the lift to carry the player", () -> Math.abs(Game.sprite().y - y) >= 8);
        assertEquals(lift.y - 24, Game.sprite().y);
    }

    @Test
    public void theSwitchingStripTurnsBetweenLedgeAndGapAndTheTurretFiresInView() throws Exception {
        Game.inLevel1();
        Game.place(470, 184);
        // Tile (30, 6) walkable means the ledge flag 0x2000 and cell 21; open means no flag and an
        // empty cell; the cell index uses 48 cells per row.
        Game.waitFor("the strip walkable", () -> flag(30, 6) == 0x2000 && Level.tileSet.cells[30 + 6 * 48] == 21);
        Game.waitFor("the strip open", () -> flag(30, 6) == 0 && Level.tileSet.cells[30 + 6 * 48] == 0);
        // The four shot regions; any of them visible means the turret has fired.
        Region[] shots = (Region[]) Game.field(Game.canvas.board, "shots");
        Game.waitFor("a turret shot", () -> shots[0].visible || shots[1].visible || shots[2].visible || shots[3].visible);
    }
}
