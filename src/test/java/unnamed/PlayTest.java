/*
 * Plays level 1 through the keys a player uses. Game.hold keeps a key down until a condition
 * holds, and the test then reads the player's state, score, sprite position and scroll. The
 * screens used are 13 intro, 15 loading, 0 play, 1 free look, 11 hint page, 16 pause, 8 options
 * and 6 menu.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The play jobs on level 1, with the keys a player uses. */
public class PlayTest {
    /**
     * Key code that Game.code maps from the Canvas game action.
     */
    static int right() {
        return Game.code(Canvas.RIGHT);
    }

    static int left() {
        return Game.code(Canvas.LEFT);
    }

    @Test
    public void newGameGoesThroughTheIntroAndLoadingIntoPlay() throws Exception {
        Game.toMenu();
        Game.choose(0);
        Game.waitForScreen(13);
        Game.press(Game.code(Canvas.DOWN));
        assertEquals(1, Game.get("pageIndex"));
        Game.fire();
        Game.waitForScreen(15);
        Game.fire();
        Game.waitForScreen(0);
        Player2 player = MainCanvas.player;
        assertEquals(3, player.lives);
        assertEquals(3, player.health);
        assertEquals(0, player.score);
        // A new game starts with 3 lives, 3 health, no score, at x 40.
        assertEquals(40, Game.sprite().x);
    }

    @Test
    public void walkHopHighJumpOntoALedgeAndTheViewFollows() throws Exception {
        Game.newGame(false);
        int y = Game.sprite().y;
        // Walking right along the floor leaves y unchanged.
        Game.hold(right(), "the player under the ledge", () -> Game.sprite().x >= 136);
        assertEquals(y, Game.sprite().y);
        // Target A lies on the way.
        assertEquals(15, MainCanvas.player.score);
        Game.hold(right(), "the view to follow", () -> (Integer) Game.get("scrollX") > 0);
        Game.hold(left(), "the player back under the ledge", () -> Game.sprite().x <= 140);

        // A hop rises above the floor and lands back at the same y in state 0.
        Game.hold(Game.code(Canvas.UP), "a hop", () -> Game.sprite().y < y);
        Game.waitFor("the landing", () -> Game.sprite().y == y && MainCanvas.player.state == 0);

        // Down is the high jump; it grabs the ledge two cells up and climbs onto it.
        Game.hold(Game.code(Canvas.DOWN), "the jump", () -> MainCanvas.player.state != 0);
        // The ledge is 32 pixels above the floor; targets A and D at 15 each make the score 30.
        Game.waitFor("the climb onto the ledge", () -> Game.sprite().y == y - 32 && MainCanvas.player.state == 0);
        // Target D stands on the ledge.
        assertEquals(30, MainCanvas.player.score);
    }

    @Test
    public void zeroLooksDownAndStarGivesFreeLookWithTheCursors() throws Exception {
        Game.newGame(false);
        // 48 and 42 are the MIDP key codes for the 0 and star keys.
        Game.hold(48, "the view to look down", () -> (Integer) Game.get("scrollY") == (Integer) Game.get("maxScrollY"));
        Game.press(42);
        Game.waitForScreen(1);
        Game.waitFor("a cursor", () -> ((Region) Game.field(Game.canvas.board, "cursorRight")).visible);
        Game.hold(right(), "the view to move", () -> (Integer) Game.get("scrollX") >= 40);
        Game.press(42);
        Game.waitForScreen(0);
        assertFalse(((Region) Game.field(Game.canvas.board, "cursorRight")).visible);
    }

    @Test
    public void aHintOpensItsPageTheFirstTimeAndTheLeftSoftKeyLater() throws Exception {
        Game.newGame(true);
        // Started with hints on, walking onto the hint opens its page, page 0, the first time.
        Game.hold(right(), "the hint page", () -> Game.screen() == 11);
        Game.waitForScreen(11);
        assertEquals(0, Game.get("textPage"));
        Game.fire();
        Game.waitForScreen(0);
        // Walking back onto the hint a second time stays in play; only key -6 opens the page
        // again.
        Game.hold(left(), "the player off the hint", () -> Game.sprite().x < 90);
        Game.hold(right(), "the player on the hint again", () -> Game.sprite().x >= 100);
        assertEquals(0, Game.screen());
        Game.press(-6);
        Game.waitForScreen(11);
    }

    @Test
    public void pauseMenuContinuesOpensOptionsAndQuitsToTheMainMenu() throws Exception {
        Game.inLevel1();
        // Key -7 opens the pause menu, screen 16, whose items are continue, options and quit.
        Game.press(-7);
        Game.waitForScreen(16);
        Game.choose(1);
        Game.waitForScreen(8);
        Game.fire();
        Game.waitForScreen(16);
        Game.choose(0);
        Game.waitFor("play", () -> Game.screen() == 0);
        // Hiding the canvas and showing it again pauses too.
        Game.canvas.hideNotify();
        Game.canvas.showNotify();
        Game.waitForScreen(16);
        Game.choose(2);
        Game.waitForScreen(6);
    }
}
