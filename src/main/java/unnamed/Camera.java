package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the layers of a level and the view onto it. The first layer added is drawn on top.
 */
public final class Camera {
    /** The view's top left corner and size, in level pixels. */
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    
    private Layer[] layers;
    private int layerCount;
    
    public Camera(int capacity) {
        layers = new Layer[capacity];
    }
    
    /** Grows the array ten layers at a time when full. */
    public final void addLayer(Layer layer) {
        if (layerCount == layers.length) {
            // Grows only when full, by ten slots; the existing layers keep their order.
            Layer[] newLayers = new Layer[layerCount + 10];
            System.arraycopy(layers, 0, newLayers, 0, layerCount);
            layers = newLayers;
        }
        layers[layerCount++] = layer;
    }
    
    public final void setView(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }
    
    /** Draws the visible layers, bottom to top, with the view's top left corner at (x, y). */
    public final void draw(Graphics g, int x, int y) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.translate(x, y);
        // clipRect only narrows the caller's clip, so nothing is drawn outside the view box.
        g.clipRect(0, 0, viewWidth, viewHeight);
        // Walks from the last added down to the first, so the first layer added is painted last
        // and ends up on top.
        for (int i = layerCount; i != 0; i--) {
            Layer layer = layers[i - 1];
            if (layer.visible) {
                // Level pixel (viewX, viewY) lands on the translated origin.
                layer.setOffset(-viewX, -viewY);
                layer.paint(g);
            }
        }
        // Undoes the translate and restores the caller's clip, so the Graphics leaves as it came.
        g.translate(-x, -y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /** Whether any part of the region's rectangle lies in the view. */
    public final boolean isVisible(Region r) {
        // Right and bottom are inclusive, hence >= against the view's left and top.
        return r.getRight() >= viewX && r.getLeft() < viewX + viewWidth
                && r.getBottom() >= viewY && r.getTop() < viewY + viewHeight;
    }
}
