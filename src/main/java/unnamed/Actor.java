package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A moving platform or lift, going back and forth between two points. Level record: start x,
 * start y, end x, end y as shorts in pixels, then the speed in pixels a frame as one byte.
 */
public final class Actor extends Region {
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int speed;
    
    public Actor(Image image, DataInputStream in) throws IOException {
        super(image);
        setPosition(startX = in.readShort(), startY = in.readShort());
        endX = in.readShort();
        endY = in.readShort();
        speed = in.read();
        MainCanvas.camera.addLayer(this);
    }
    
    /** One step toward the current end; on reaching it the two ends swap. */
    public final void update() {
        // The step is clamped to speed either way, so the last step is shorter and lands exactly
        // on the end: with speed 2 and the end 3 pixels on, the steps are 2 then 1.
        int dx = Math.max(-speed, Math.min(speed, endX - x));
        int dy = Math.max(-speed, Math.min(speed, endY - y));
        // A player standing on the top is carried sideways with it.
        Region player = MainCanvas.player.player;
        // Tested before the move, against the old position: the player's top is 24 pixels above
        // the top, and its columns 4 to 11 overlap the first 16 columns. Only the sideways step is
        // passed on.
        if (dx != 0 && player.y + 24 == y && player.x + 4 < x + 16 && player.x + 12 >= x) {
            player.x += dx;
        }
        translate(dx, dy);
        // The ends swap only on an exact hit, which the clamped steps always reach.
        if (x == endX && y == endY) {
            endX = startX;
            endY = startY;
            startX = x;
            startY = y;
        }
    }
}
