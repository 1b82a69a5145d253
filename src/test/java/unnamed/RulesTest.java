/*
 * Checks two MainCanvas rules directly on the running canvas. loadImage is tested with a small
 * test pack, comparing ARGB pixels, with and without mirroring. insertHighScore is called through
 * reflection, checking where a score lands in the shared table and its reported rank.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the menu jobs rest on, checked on the running game's canvas. */
public class RulesTest {
    /**
     * Fills an ARGB array row by row, with a scan length equal to the width.
     */
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void loadImageBuildsThePngFromAPackWithPaletteTransparencyAndMirror() throws Exception {
        Game.toMenu();
        // Test pack 7: a 3x2 image of palette indices 0 1 1 / 0 0 1, index 1 transparent; palette red, green.
        Game.canvas.imagePack = 7;
        // The last argument mirrors horizontally: row 0 becomes 1 1 0, so its masked pixels read
        // 0, 0, red.
        Image image = Game.canvas.loadImage(0, 1, 0);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int red = 0xFFFF0000;
        assertArrayEquals(new int[] { red, 0, 0, red, red, 0 }, mask(pixels(image)));
        assertArrayEquals(new int[] { 0, 0, red, 0, red, red }, mask(pixels(Game.canvas.loadImage(0, 1, 1))));
    }

    /** Transparent pixels count as 0 whatever colour they keep. */
    static int[] mask(int[] rgb) {
        for (int i = 0; i < rgb.length; i++) {
            // An alpha byte of zero means transparent.
            if ((rgb[i] >>> 24) == 0) {
                rgb[i] = 0;
            }
        }
        return rgb;
    }

    @Test
    public void aHighScoreRanksAboveAnEqualOneAndBelowTheFifthIsNotEntered() throws Exception {
        Game.toMenu();
        Method insert = MainCanvas.class.getDeclaredMethod("insertHighScore");
        insert.setAccessible(true);
        // The table is read once; insertHighScore changes this same array in place.
        int[] scores = (int[]) Game.get("highScores");
        MainCanvas.player.score = 499;
        // 499 is below the fifth score of 500, so it is not entered.
        assertFalse((Boolean) insert.invoke(Game.canvas));
        MainCanvas.player.score = 1500;
        // 1500 ties the third score and goes above it at rank 2; 500 drops off the end.
        assertTrue((Boolean) insert.invoke(Game.canvas));
        assertEquals(2, Game.get("newScoreRank"));
        assertArrayEquals(new int[] { 2500, 2000, 1500, 1500, 1000 }, scores);
        MainCanvas.player.score = 2600;
        assertTrue((Boolean) insert.invoke(Game.canvas));
        assertEquals(0, Game.get("newScoreRank"));
        Game.quit();
    }
}
