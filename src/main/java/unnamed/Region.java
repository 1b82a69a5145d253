package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: one frame of an image strip, drawn at a level position. The frames are cut left to
 * right, then top to bottom; a source rectangle within the frame is what is drawn and tested.
 */
public class Region extends Layer {
    /** Position of the frame's top left corner, in level pixels. */
    public int x;
    public int y;
    
    /** Index into the current frame sequence. */
    public int frame;
    
    /** Length of the current frame sequence. */
    public int frameCount;
    
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private byte[] sequence;
    private int sourceX;
    private int sourceY;
    private int sourceWidth;
    private int sourceHeight;
    
    public Region(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }
    
    public Region(Image image, int frameWidth, int frameHeight) {
        // The Layer size is the frame size, not the image size.
        this.frameWidth = width = frameWidth;
        this.frameHeight = height = frameHeight;
        // sequence is still null here, so frameCount counts every frame of the image.
        setImage(image);
        setSource(0, 0, frameWidth, frameHeight);
    }
    
    /** Keeps the frame size and sequence; without a sequence the new image's frames are used. */
    public final void setImage(Image image) {
        this.image = image;
        if (sequence == null) {
            // Only recounted when there is no sequence. A 64 by 32 image with 16 by 16 frames
            // gives 4 * 2 = 8 frames.
            frameCount = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        }
    }
    
    /** Sets the frame sequence and starts it at its first entry. */
    public final void setFrames(byte[] sequence) {
        this.sequence = sequence;
        // setFrames restarts at entry 0. A later setImage keeps this length.
        frameCount = sequence.length;
        frame = 0;
    }
    
    /** Steps to the next frame of the sequence, wrapping back to 0. */
    public final void advanceFrame() {
        if (++frame >= frameCount) {
            frame = 0;
        }
    }
    
    public final void setSource(int sx, int sy, int w, int h) {
        sourceX = sx;
        sourceY = sy;
        sourceWidth = w;
        sourceHeight = h;
    }
    
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }
    
    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }
    
    /** Edges of the source rectangle in level pixels; right and bottom are inclusive. */
    public final int getLeft() {
        return x + sourceX;
    }
    
    public final int getRight() {
        // Inclusive: x 10, sourceX 2 and sourceWidth 12 give a right edge of 23.
        return x + sourceX + sourceWidth - 1;
    }
    
    public final int getTop() {
        return y + sourceY;
    }
    
    public final int getBottom() {
        return y + sourceY + sourceHeight - 1;
    }
    
    public final boolean collidesWith(Region other) {
        // Hidden regions never collide. Because the edges are inclusive, a one-pixel overlap
        // counts.
        return visible && other.visible
                && getLeft() <= other.getRight() && other.getLeft() <= getRight()
                && getTop() <= other.getBottom() && other.getTop() <= getBottom();
    }
    
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Without a sequence the frame index is the tile index itself.
        int tile = sequence != null ? sequence[frame] : frame;
        int columns = image.getWidth() / frameWidth;
        int destX = getLeft() + offsetX;
        int destY = getTop() + offsetY;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Only the source rectangle of one frame may show out of the whole strip.
        g.clipRect(destX, destY, sourceWidth, sourceHeight);
        // Shifts the strip so the tile's source corner lands on dest. Tile 5 with 4 columns and
        // 16-pixel frames sits at column 1, row 1, so the shift is 16 + sourceX across and 16 +
        // sourceY down.
        g.drawImage(image, destX - tile % columns * frameWidth - sourceX,
                destY - tile / columns * frameHeight - sourceY, Graphics.TOP | Graphics.LEFT);
        // Restores the caller's clip, which clipRect narrowed.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
