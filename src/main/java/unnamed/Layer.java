package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Layer {
    /** The width of the contents of this <code>Layer</code>, in pixel units. */
    public int width;
    
    /** The height of the contents of this <code>Layer</code>, in pixel units. */
    public int height;
    
    /** Offset to translate the drawing of this layer by. */
    public int offsetX;
    public int offsetY;
    
    /** Whether this <code>Layer</code> is visible. */
    public boolean visible = true;
    
    /**
     * Moves the offset relative to its current value; setOffset replaces it instead. Both only
     * change where paint draws, not the contents.
     */
    public final void scroll(int dx, int dy) {
        offsetX += dx;
        offsetY += dy;
    }
    
    public final void setOffset(int ofsX, int ofsY) {
        offsetX = ofsX;
        offsetY = ofsY;
    }
    
    /** Paint the contents of this <code>Layer</code> using the specified <code>Graphics</code>. */
    public abstract void paint(Graphics g);
}
