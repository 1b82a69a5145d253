package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/** The MIDlet: creates the game canvas on the first start and shows it again after a pause. */
public final class HardyDave extends MIDlet {
    public Display iDisplay;
    private MainCanvas canvas;
    
    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after a pause, so the canvas and the display are set up only on the
        // first call. Later calls just show the canvas again.
        if (canvas == null) {
            iDisplay = Display.getDisplay(this);
            try {
                canvas = new MainCanvas(this);
            } catch (IOException e) {
                // A load failure is turned into a failed start.
                throw new MIDletStateChangeException(e.toString());
            }
        }
        iDisplay.setCurrent(canvas);
    }
    
    protected void pauseApp() {
    }
    
    protected void destroyApp(boolean unconditional) {
        // Tells the platform the MIDlet is done.
        notifyDestroyed();
    }
}
