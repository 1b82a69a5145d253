/*
 * Checks the options screen (screen 8). It has items for hints, volume and detail, plus vibration
 * where supported. Left and right change each item, and the results are read back through the
 * optionFlags bits and canvas fields.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class OptionsTest {
    /**
     * optionFlags is held as a Byte; bit 1 follows hints and bit 4 follows the detail overlay.
     */
    static int flags() throws Exception {
        return (Byte) Game.get("optionFlags");
    }

    @Test
    public void leftAndRightChangeHintsVolumeAndDetailWithinTheirLimits() throws Exception {
        Game.toMenu();
        Game.choose(1);
        Game.waitForScreen(8);
        // Vibration is listed only where the device can vibrate.
        assertEquals((Boolean) Game.get("canVibrate") ? 4 : 3, Game.get("itemCount"));
        Game.press(Game.code(Canvas.RIGHT));
        assertEquals(0, flags() & 1);

        Game.press(Game.code(Canvas.DOWN));
        assertEquals(0, Game.canvas.volume);
        assertEquals(0, Game.get("soundState"));
        // Lowering at 0 stays at 0.
        Game.press(Game.code(Canvas.LEFT));
        assertEquals(0, Game.canvas.volume);
        Game.press(Game.code(Canvas.RIGHT));
        assertEquals(10, Game.canvas.volume);
        // The first raise tries to load the sound.
        assertNotEquals(0, Game.get("soundState"));
        // Volume moves in steps of 10 and stops at 100: one raise plus ten more from 0 would give
        // 110, but it is held at 100.
        for (int i = 0; i < 10; i++) {
            Game.press(Game.code(Canvas.RIGHT));
        }
        assertEquals(100, Game.canvas.volume);

        Game.press(Game.code(Canvas.DOWN));
        boolean overlay = Game.canvas.level.background.hasOverlay;
        Game.press(Game.code(Canvas.RIGHT));
        assertNotEquals(overlay, Game.canvas.level.background.hasOverlay);
        // Bit 4 ends up set exactly when the overlay is now on.
        assertEquals(overlay ? 0 : 4, flags() & 4);

        Game.fire();
        Game.waitForScreen(6);
    }
}
