package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fixed-width bitmap font. Kind 0 holds the printable ASCII characters 32 to 127 in 6 rows of
 * 16; kind 1 holds the digits '0' to '9' in one row.
 */
public final class TextRenderer {
    public int charWidth;
    public int charSpacing = 1;
    public int lineSpacing = 1;
    private int charHeight;
    private int firstChar;
    private int glyphCount;
    private int glyphsPerRow;
    private Image image;
    
    public final void setImage(int kind, Image image) {
        this.image = image;
        if (kind == 1) {
            firstChar = '0';
            glyphsPerRow = glyphCount = 10;
            charHeight = image.getHeight();
        } else {
            firstChar = ' ';
            glyphsPerRow = 16;
            glyphCount = 96;
            // Six rows of 16 glyphs cover the 96 characters from 32 to 127.
            charHeight = image.getHeight() / 6;
        }
        // The glyph width comes from the glyphs in one row of the image.
        charWidth = image.getWidth() / glyphsPerRow;
    }
    
    public final int getLineHeight() {
        return charHeight;
    }
    
    public final int stringWidth(TextBuffer text) {
        return width(text.length);
    }
    
    private int width(int count) {
        // Spacing goes only between characters: 3 characters 5 wide with spacing 1 give 17.
        return count == 0 ? 0 : count * (charWidth + charSpacing) - charSpacing;
    }
    
    public final void drawText(Graphics g, int x, int y, TextBuffer text) {
        drawChars(g, x, y, text.chars, 0, text.length);
    }
    
    /** Centred on the 176-pixel screen. */
    public final void drawCentered(Graphics g, int y, TextBuffer text) {
        // >> binds looser than -, so this is (176 - width) / 2.
        drawText(g, 176 - stringWidth(text) >> 1, y, text);
    }
    
    public final void drawChars(Graphics g, int x, int y, char[] chars, int index, int count) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        while (count-- != 0) {
            // The glyph index is counted from the font's first character.
            int glyph = chars[index++] - firstChar;
            // A space, or a character the font lacks, only advances.
            if (chars[index - 1] != ' ' && glyph >= 0 && glyph < glyphCount) {
                // The caller's clip comes back before each glyph, because clipRect only narrows
                // and would otherwise keep shrinking.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, charWidth, charHeight);
                g.drawImage(image, x - glyph % glyphsPerRow * charWidth,
                        y - glyph / glyphsPerRow * charHeight, Graphics.TOP | Graphics.LEFT);
            }
            x += charWidth + charSpacing;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Word-wraps text from char from into the box, breaking at spaces and at '\n'. Returns where
     * the text goes on, or 0 when it ended inside the box. A negative x centres each line on the
     * screen.
     */
    public final int drawWrapped(Graphics g, int x, int y, int width, int height, TextBuffer text, int from) {
        char[] chars = text.chars;
        int end = text.length;
        // Characters that fit on a line: width 50 with 5-pixel characters and spacing 1 gives 51 /
        // 6 = 8.
        int perLine = (width + charSpacing) / (charWidth + charSpacing);
        int bottom = y + height;
        while (from < end) {
            // Stops when a whole line would pass the bottom, and returns where the next page
            // starts.
            if (y + charHeight > bottom) {
                return from;
            }
            int stop = from;
            // A '\n' ends the line early.
            while (stop < end && stop - from < perLine && chars[stop] != '\n') {
                stop++;
            }
            // Skips the '\n' or the space that ended the line.
            int next = stop + 1;
            if (stop < end && chars[stop] != '\n' && chars[stop] != ' ') {
                // The line is full in the middle of a word: break at its last space, if any.
                int space = stop;
                while (space > from && chars[space] != ' ') {
                    space--;
                }
                if (space > from) {
                    stop = space;
                    next = space + 1;
                } else {
                    // A word longer than a line is cut at the line width, and its rest starts the
                    // next line.
                    next = stop;
                }
            }
            // (176 - lineWidth) >> 1 centres each line on its own width.
            drawChars(g, x < 0 ? 176 - width(stop - from) >> 1 : x, y, chars, from, stop - from);
            y += charHeight + lineSpacing;
            from = next;
        }
        return 0;
    }
}
