package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An enemy walking back and forth between two x positions. Level record: start x, start y, left
 * end, right end, each a short in pixels.
 */
public final class Enemy extends Region {
    /** Frames left until a shot enemy comes back; it stays hidden while above 0. */
    public int cooldown;
    
    private Image image;
    private Image mirrored;
    private byte[] framesRight;
    private byte[] framesLeft;
    private int step;
    private int startX;
    private int startY;
    private int leftEnd;
    private int rightEnd;
    private int direction;
    private int frameTimer;
    private int hitX;
    private int hitY;
    private int hitWidth;
    private int hitHeight;
    
    /**
     * kinds[offset ..] holds: frame width and height, step, a byte that is read past, the
     * sequence length and the sequence; the hit box (x, y, w, h) is the last four of 14 bytes.
     */
    public Enemy(byte[] kinds, int offset, Image image, Image mirrored, DataInputStream in) throws IOException {
        // The first two kind bytes are the frame width and height.
        super(image, kinds[offset], kinds[offset + 1]);
        this.image = image;
        this.mirrored = mirrored;
        step = kinds[offset + 2];
        int count = kinds[offset + 4];
        framesRight = new byte[count];
        framesLeft = new byte[count];
        // A mirrored strip holds its frames in reverse order.
        int last = image.getWidth() / kinds[offset] - 1;
        for (int i = 0; i < count; i++) {
            framesRight[i] = kinds[offset + 5 + i];
            framesLeft[i] = (byte) (last - framesRight[i]);
        }
        hitX = kinds[offset + 10];
        hitY = kinds[offset + 11];
        hitWidth = kinds[offset + 12];
        hitHeight = kinds[offset + 13];
        startX = in.readShort();
        startY = in.readShort();
        leftEnd = in.readShort();
        rightEnd = in.readShort();
        MainCanvas.camera.addLayer(this);
    }
    
    public final void reset() {
        setPosition(startX, startY);
        cooldown = 0;
        visible = true;
        // Always starts facing right, at the first entry of the sequence.
        face(1);
    }
    
    public final void tick() {
        if (cooldown > 0) {
            // While counting down the enemy neither moves nor animates, and it turns visible on
            // the tick the count reaches 0.
            visible = --cooldown == 0;
            return;
        }
        // A nonzero direction moves right.
        x += direction != 0 ? step : -step;
        // Clamped to the end it reached, then turned round, so an overshooting step never leaves
        // the range.
        if (x >= rightEnd) {
            x = rightEnd;
            face(0);
        } else if (x <= leftEnd) {
            x = leftEnd;
            face(1);
        }
        // The frame steps every fourth tick.
        if (++frameTimer == 4) {
            frameTimer = 0;
            advanceFrame();
        }
    }
    
    /** 1 faces right with the image as it is, 0 faces left with the mirrored one. */
    private void face(int newDirection) {
        direction = newDirection;
        // Without a mirrored image the enemy keeps the right-facing look while walking left.
        if (newDirection != 0 || mirrored == null) {
            setImage(image);
            setFrames(framesRight);
            setSource(hitX, hitY, hitWidth, hitHeight);
        } else {
            setImage(mirrored);
            setFrames(framesLeft);
            // The hit box is reflected across the frame: width 16, hitX 2 and hitWidth 10 give a
            // left edge of 4.
            setSource(width - hitX - hitWidth, hitY, hitWidth, hitHeight);
        }
    }
}
