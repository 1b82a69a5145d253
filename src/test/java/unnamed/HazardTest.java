/*
 * Checks level 1's items, shooting, hazards, death and game over by driving the real game through
 * the Game helper. Each test starts or reuses a game, moves the player by holding keys or placing
 * the sprite, then polls shared static state such as MainCanvas.player and Board.frameCount until
 * a condition holds. The tests share one running MIDlet, so the last test reuses level 1 when it
 * is already in play.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Items, shooting, hazards, death and game over on level 1. */
public class HazardTest {
    /**
     * Sprite y for placements on the floor; place retries until the sprite stays within 8 pixels
     * of it.
     */
    static final int FLOOR_Y = 184;

    @Test
    public void itemsRestoreHealthAddALifeAndAmmoAndAShotEnemyScoresAndComesBackAfter90Frames() throws Exception {
        Game.newGame(false);
        Player2 player = MainCanvas.player;
        // Below full, so the item's restore to 3 shows.
        player.health = 2;
        Game.hold(Game.code(Canvas.RIGHT), "the items", () -> Game.sprite().x >= 100);
        assertEquals(3, player.health);
        assertEquals(4, player.lives);
        assertEquals(5, player.ammo);
        Game.hold(Game.code(Canvas.RIGHT), "the shooting place", () -> Game.sprite().x >= 330);
        int score = player.score;
        Enemy enemy = ((Enemy[]) Game.field(Game.canvas.board, "enemies"))[0];
        Game.fire();
        Game.waitFor("the shot", () -> player.projectile.visible);
        assertEquals(4, player.ammo);
        Game.waitFor("the enemy to be hit", () -> enemy.cooldown > 0);
        int hitFrame = Board.frameCount;
        assertEquals(score + 10, player.score);
        assertFalse(player.projectile.visible);
        Game.waitFor("the enemy to come back", () -> enemy.cooldown == 0 && enemy.visible);
        // 89 rather than 90 leaves a frame of slack, as the poll can read frameCount up to a frame
        // after the tick that set the cooldown.
        assertTrue(Board.frameCount - hitFrame >= 89);
    }

    /** Puts the player at x, y and waits for the hit point the hazard there takes. */
    static void hitAt(String hazard, int x, int y) throws Exception {
        Game.heal();
        Game.place(x, y);
        // heal sets health to 3 first, so a drop to 2 is exactly one hit.
        Game.waitFor(hazard + " to take a hit point", () -> MainCanvas.player.health == 2);
    }

    @Test
    public void everyHazardTakesAHitPointButNotDuringTheSafeTime() throws Exception {
        Game.newGame(false);
        hitAt("the hazard tile", 606, FLOOR_Y);
        // The safe time: the sprite blinks and a hit takes nothing.
        boolean shown = Game.sprite().visible;
        Game.waitFor("a blink", () -> Game.sprite().visible != shown);
        // Still at the hazard tile, ten more frames must take nothing.
        Game.waitFrames(10);
        assertEquals(2, MainCanvas.player.health);
        hitAt("the enemy", 400, FLOOR_Y);
        hitAt("the ghost", 476, FLOOR_Y);
        hitAt("the flashing strip", 540, FLOOR_Y);
        hitAt("the falling mover", 650, FLOOR_Y);
        hitAt("a turret shot", 680, 72);
    }

    @Test
    public void theLastHitPointCostsALifeAndTheLastLifeEndsTheGame() throws Exception {
        Game.inLevel1();
        Player2 player = MainCanvas.player;
        Game.heal();
        player.lives = 2;
        player.health = 1;
        Game.place(606, FLOOR_Y);
        // The lives left decide the outcome: 2 gives a respawn at x 40 with full health, 1 ends
        // the game.
        Game.waitFor("the death", () -> player.state == 128);
        assertEquals(1, player.lives);
        Game.waitFor("the respawn", () -> player.state != 128);
        assertEquals(40, Game.sprite().x);
        assertEquals(3, player.health);
        Game.heal();
        player.health = 1;
        Game.place(606, FLOOR_Y);
        Game.waitForScreen(17);
        assertEquals(0, player.lives);
        Game.fire();
        Game.waitForScreen(6);
    }
}
