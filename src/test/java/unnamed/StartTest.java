/*
 * Starts the game, which shows the sound question (screen 2). Down then fire declines sound, the
 * screens run from 3 to the main menu, 6, and the volume stays 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSoundQuestionThenWipesToMainMenu() throws Exception {
        Game.start();
        Game.waitForScreen(2);
        Game.press(Game.code(javax.microedition.lcdui.Canvas.DOWN));
        Game.fire();
        for (int screen = 3; screen <= 6; screen++) {
            // Copied into a new local so the lambda can capture it.
            int wanted = screen;
            Game.waitFor("screen " + wanted, () -> Game.screen() == wanted);
        }
        assertEquals(0, Game.canvas.volume);
    }
}
