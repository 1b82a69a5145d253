/*
 * Checks main-menu navigation on screen 6, where five items wrap around, and that the high scores
 * (screen 9) and help (screen 10) screens return to the menu on fire.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownMoveTheItemAndLevelSelectIsHiddenUntilALevelIsDone() throws Exception {
        Game.toMenu();
        assertEquals(5, Game.get("itemCount"));
        // Up from the first row wraps to the last, row 4; down from there wraps back to 0.
        Game.press(Game.code(Canvas.UP));
        assertEquals(4, Game.get("selectedRow"));
        Game.press(Game.code(Canvas.DOWN));
        assertEquals(0, Game.get("selectedRow"));
        // With level select hidden, item 1 is Options.
        Game.choose(1);
        Game.waitForScreen(8);
    }

    @Test
    public void highScoresShowFiveRanksAndFireGoesBack() throws Exception {
        Game.toMenu();
        Game.choose(2);
        Game.waitForScreen(9);
        // The table a fresh start holds, highest first.
        assertArrayEquals(new int[] { 2500, 2000, 1500, 1000, 500 }, (int[]) Game.get("highScores"));
        Game.fire();
        Game.waitForScreen(6);
    }

    @Test
    public void helpPagesGoForwardAndBack() throws Exception {
        Game.toMenu();
        Game.choose(3);
        Game.waitForScreen(10);
        assertEquals(0, Game.get("pageIndex"));
        Game.press(Game.code(Canvas.DOWN));
        assertEquals(1, Game.get("pageIndex"));
        // Left pages back, as down pages forward.
        Game.press(Game.code(Canvas.LEFT));
        assertEquals(0, Game.get("pageIndex"));
        Game.fire();
        Game.waitForScreen(6);
    }
}
