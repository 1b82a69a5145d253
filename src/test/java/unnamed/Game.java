package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host inside the test JVM, presses
 * keys through MainCanvas.keyPressed/keyReleased and polls the game's state.
 */
final class Game {
    /**
     * In milliseconds, for every wait.
     */
    static final int TIMEOUT = 20000;
    static HardyDave midlet;
    static MainCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet: the first time through Headless (in-memory record stores), later again in
     * the same host, which keeps the record stores. A game still running is quit first.
     */
    static void start() throws Exception {
        start(false);
    }

    /** keepSaved: the next start reads what the last one saved; otherwise it starts with none. */
    static void start(boolean keepSaved) throws Exception {
        if (midlet != null) {
            quit();
        }
        // Deleting the "/p" store makes the next start run with nothing saved. A missing store is
        // fine.
        if (!keepSaved && MIDletBridge.getMicroEmulator() != null) {
            try {
                MIDletBridge.getRecordStoreManager().deleteRecordStore("/p");
            } catch (RecordStoreNotFoundException e) {
                // nothing saved yet
            }
        }
        // The MIDlet before this start, so the wait can tell the new one from it.
        MIDlet old = MIDletBridge.getCurrentMIDlet();
        if (old == null) {
            // The first start boots the headless host. The system class loader lets the test read
            // the game's static fields directly.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "unnamed.HardyDave" });
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the MIDlet to show its canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            // Ready once a new HardyDave shows a MainCanvas.
            return m != old && m instanceof HardyDave && Display.getDisplay(m).getCurrent() instanceof MainCanvas;
        });
        midlet = (HardyDave) MIDletBridge.getCurrentMIDlet();
        canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Ends the game loop as the Quit item does; the canvas saves and destroys the MIDlet. */
    static void quit() throws Exception {
        set("appState", 0);
        // The game loop sees appState 0, saves and destroys the MIDlet; this waits for that.
        waitForQuit();
    }

    static void waitForQuit() throws Exception {
        HardyDave running = midlet;
        // Destroyed means the host no longer reports this MIDlet as current.
        waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != running);
        midlet = null;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                // The failure names the screen, both key masks and the player, to show where the
                // game got stuck.
                throw new AssertionError("timed out waiting for " + what + " (screen " + get("screen")
                        + ", keys " + MainCanvas.keysDown + "/" + MainCanvas.keysHandled + player() + ")");
            }
            // Polls every 10 ms.
            Thread.sleep(10);
        }
    }

    static String player() {
        Player2 p = MainCanvas.player;
        return p == null ? "" : ", player " + p.player.x + "," + p.player.y + " state " + p.state + " health " + p.health;
    }

    static int screen() throws Exception {
        return (Integer) get("screen");
    }

    static void waitForScreen(int screen) throws Exception {
        // The screen must have been drawn once as well, and the frame that drew it must have
        // ended.
        waitFor("screen " + screen, () -> screen() == screen && (Boolean) get("screenDrawn"));
        settle();
    }

    static Object get(String name) throws Exception {
        return field(canvas, name);
    }

    static void set(String name, Object value) throws Exception {
        setField(canvas, name, value);
    }

    static int code(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Presses a key until the game has read it once (or cleared it), then lets it go. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // The key bits as they stand after the press. The press has been read once the game marks
        // any of them handled or clears them.
        int mask = MainCanvas.keysDown;
        waitFor("key " + keyCode + " to be read",
                () -> (MainCanvas.keysHandled & mask) != 0 || (MainCanvas.keysDown & mask) == 0);
        canvas.keyReleased(keyCode);
        settle();
    }

    /** Waits until the game loop sleeps between frames, so the frame that is running has ended. */
    static void settle() throws Exception {
        Thread loop = null;
        // The game loop thread is the one with MainCanvas.run on its stack. If several have it,
        // the last one found is used.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("unnamed.MainCanvas") && frame.getMethodName().equals("run")) {
                    loop = e.getKey();
                }
            }
        }
        Thread thread = loop;
        waitFor("the frame to end", () -> {
            StackTraceElement[] stack = thread.getStackTrace();
            // Between frames the loop sleeps directly inside run.
            return stack.length > 1 && stack[0].getMethodName().equals("sleep") && stack[1].getMethodName().equals("run");
        });
    }

    static void fire() throws Exception {
        press(code(Canvas.FIRE));
    }

    /** The main menu of the running game, or of a new one when it is elsewhere. */
    static void toMenu() throws Exception {
        if (midlet == null || screen() != 6) {
            startToMenu(false);
        }
    }

    /** Moves a menu's blinking item down to index and chooses it. */
    static void choose(int index) throws Exception {
        // The item index is the row shown plus the scroll offset.
        while ((Integer) get("selectedRow") + (Integer) get("scrollTop") != index) {
            press(code(Canvas.DOWN));
        }
        fire();
    }

    /** Starts the MIDlet and answers the sound question; returns at the main menu. */
    static void startToMenu(boolean sound) throws Exception {
        startToMenu(sound, false);
    }

    static void startToMenu(boolean sound, boolean keepSaved) throws Exception {
        start(keepSaved);
        waitForScreen(2);
        // The sound question: DOWN moves to the answer that leaves sound off.
        if (!sound) {
            press(code(Canvas.DOWN));
        }
        fire();
        waitForScreen(6);
    }

    /** From the main menu: New game, past the intro and the loading screen, into play on level 1. */
    static void newGame(boolean hints) throws Exception {
        toMenu();
        set("optionFlags", (byte) (hints ? 7 : 6));
        choose(0);
        waitForScreen(13);
        fire();
        waitForScreen(15);
        fire();
        waitForScreen(0);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void hold(int keyCode, String what, Condition until) throws Exception {
        canvas.keyPressed(keyCode);
        try {
            waitFor(what, until);
        } finally {
            canvas.keyReleased(keyCode);
        }
        settle();
    }

    static Region sprite() {
        return MainCanvas.player.player;
    }

    /** Puts the player, standing, at a level position between two frames. */
    static void place(int x, int y) throws Exception {
        // A frame can move the player again, for example by falling, so the placing repeats until
        // the player stays within 8 pixels after a frame.
        do {
            settle();
            MainCanvas.player.state = 0;
            setField(MainCanvas.player, "contactIndex", -1);
            sprite().setPosition(x, y);
            sprite().visible = true;
            settle();
        } while (Math.abs(sprite().x - x) > 8 || Math.abs(sprite().y - y) > 8);
    }

    /** Level 1 in play, hints off: the running one, or a new game. */
    static void inLevel1() throws Exception {
        // currentLevel 0 is level 1.
        if (midlet == null || screen() != 0 || (Byte) get("currentLevel") != 0) {
            newGame(false);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** Full health and no safe time left. */
    static void heal() throws Exception {
        settle();
        MainCanvas.player.health = 3;
        setField(MainCanvas.player, "invulnTimer", 0);
        sprite().visible = true;
    }

    static void waitFrames(int frames) throws Exception {
        // Counted in game frames from Board.frameCount, not in time.
        int end = Board.frameCount + frames;
        waitFor(frames + " frames", () -> Board.frameCount >= end);
    }
}
