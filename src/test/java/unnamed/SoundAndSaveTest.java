package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoundAndSaveTest {
    @Test
    public void soundYesLoadsTheTracksAtTheSavedVolumeOrGoesOnSilent() throws Exception {
        // Answering yes to sound starts at volume 50.
        Game.startToMenu(true);
        assertEquals(50, Game.canvas.volume);
        int state = (Integer) Game.get("soundState");
        // 1: the five tracks loaded and the title track plays; 2 or 4: loading or playing failed.
        if (state == 1) {
            assertEquals(0, Game.get("currentTrack"));
        } else {
            assertTrue("sound state " + state, state == 2 || state == 4);
        }
    }

    @Test
    public void quitSavesProgressAndTheNextStartReadsItBack() throws Exception {
        Game.toMenu();
        Game.choose(1);
        Game.waitForScreen(8);
        // Right on hints clears bit 1, leaving optionFlags at 6, bits 2 and 4.
        Game.press(Game.code(javax.microedition.lcdui.Canvas.RIGHT));
        // As if three levels were done and a high score made.
        Game.set("maxLevel", (byte) 3);
        ((int[]) Game.get("highScores"))[0] = 9999;
        Game.fire();
        Game.waitForScreen(6);
        // Quit is the last item, after level select.
        Game.choose(5);
        Game.waitForQuit();
        // Quitting must have written at least one record store.
        assertNotEquals(0, MIDletBridge.getRecordStoreManager().listRecordStores().length);

        Game.startToMenu(false, true);
        assertEquals(6, (byte) (Byte) Game.get("optionFlags"));
        assertEquals(3, (byte) (Byte) Game.get("maxLevel"));
        assertEquals(9999, ((int[]) Game.get("highScores"))[0]);
        // Level select is listed once a level is done.
        assertEquals(6, Game.get("itemCount"));
        Game.quit();
    }
}
