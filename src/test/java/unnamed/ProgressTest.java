package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Finishing levels, level select, the ending and the high-score name entry. */
public class ProgressTest {
    /** From the main menu with maxLevel levels done: level select, then the level at item. */
    static void selectLevel(int maxLevel, int item) throws Exception {
        Game.toMenu();
        // maxLevel is a byte and counts the levels done.
        Game.set("maxLevel", (byte) maxLevel);
        // With a level done, item 1 is level select.
        Game.choose(1);
        Game.waitForScreen(7);
        // One item per level done, at most 14, plus a last item that goes back. For maxLevel 3
        // that is 4 items.
        assertEquals(Math.min(maxLevel, 14) + 1, Game.get("itemCount"));
        // Item i loads currentLevel i + 1.
        Game.choose(item);
        Game.waitForScreen(15);
        Game.fire();
        Game.waitForScreen(0);
    }

    /** Plays one of the small levels: right over both targets to the exit, then back to the start. */
    static void finishSmallLevel() throws Exception {
        Board board = Game.canvas.board;
        // The exit counts as a target, so targetsLeft reaches 0 only at the exit. Walking back to
        // the start cell opens the bonus screen 18.
        Game.hold(Game.code(Canvas.RIGHT), "the exit", () -> board.targetsLeft == 0);
        Game.hold(Game.code(Canvas.LEFT), "the start cell", () -> Game.screen() == 18);
        Game.waitForScreen(18);
    }

    @Test
    public void finishingALevelScoresTargetsExitAndBonusAndLoadsTheNext() throws Exception {
        selectLevel(1, 0);
        Board board = Game.canvas.board;
        Player2 player = MainCanvas.player;
        // Two targets plus the exit.
        assertEquals(3, board.targetsLeft);
        Game.hold(Game.code(Canvas.RIGHT), "the first target", () -> player.score == 15);
        assertEquals(2, board.targetsLeft);
        Game.hold(Game.code(Canvas.RIGHT), "the last target", () -> board.targetsLeft == 1);
        // Each target scores 15.
        assertEquals(30, player.score);
        // The last target shows the exit.
        assertNotEquals(0, Level.tileSet.cells[13 + 12 * Level.tileSet.columns]);
        finishSmallLevel();
        // Exit 15, then the bonus: no items, ((3 - 1) * 3 + 3) hit points * 25.
        assertEquals(45 + 225, player.score);
        // Hidden and shown again, the bonus screen stays and adds nothing more.
        Game.canvas.hideNotify();
        Game.canvas.showNotify();
        Game.settle();
        assertEquals(18, Game.screen());
        assertEquals(45 + 225, player.score);
        Game.fire();
        Game.waitForScreen(15);
        // Finishing raises both currentLevel and maxLevel to the next level.
        assertEquals(2, (byte) (Byte) Game.get("currentLevel"));
        assertEquals(2, (byte) (Byte) Game.get("maxLevel"));
    }

    @Test
    public void levelSelectListsTheLevelsDoneAndItsLastItemGoesBack() throws Exception {
        Game.toMenu();
        Game.set("maxLevel", (byte) 3);
        Game.choose(1);
        Game.waitForScreen(7);
        assertEquals(4, Game.get("itemCount"));
        Game.choose(3);
        Game.waitForScreen(6);
        selectLevel(3, 2);
        assertEquals(3, (byte) (Byte) Game.get("currentLevel"));
    }

    @Test
    public void finishingLevel15ShowsTheEndingAndARankingScoreAsksForAName() throws Exception {
        // currentLevel 14 is the last; finishing it leads to the ending.
        selectLevel(14, 13);
        assertEquals(14, (byte) (Byte) Game.get("currentLevel"));
        // As if 2000 points were made on the levels before.
        MainCanvas.player.score = 2000;
        finishSmallLevel();
        Game.fire();
        // Screen 12 shows the ending at text page 8, and screen 19 is the name entry.
        Game.waitForScreen(12);
        assertEquals(8, Game.get("textPage"));
        Game.fire();
        Game.waitForScreen(19);
        // 2270 falls between 2500 and 2000, so it takes rank 1.
        assertEquals(1, Game.get("newScoreRank"));
        // Up changes the first letter from 0 (A) to 1 (B). The name keeps five letters.
        Game.hold(Game.code(Canvas.UP), "the next letter", () -> ((byte[]) Game.get("entryChars"))[0] == 1);
        Game.press(Game.code(Canvas.RIGHT));
        assertEquals(1, Game.get("entryCursor"));
        Game.fire();
        Game.waitForScreen(6);
        assertEquals("BAAAA", new String(((char[][]) Game.get("highScoreNames"))[1]));
        // 2000 plus the same 270 for the exit, targets and bonus as on the first level.
        assertEquals(2270, ((int[]) Game.get("highScores"))[1]);
        assertEquals(15, (byte) (Byte) Game.get("maxLevel"));
    }
}
