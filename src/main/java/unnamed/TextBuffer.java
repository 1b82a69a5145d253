package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A growable run of characters, for texts, menu items and number lines. */
public final class TextBuffer {
    public char[] chars;
    public int length;
    
    public TextBuffer(String text) {
        chars = text.toCharArray();
        length = chars.length;
    }
    
    public TextBuffer(int capacity) {
        chars = new char[capacity];
    }
    
    /** Reads one text of the /Txt resource; utf marks the DataOutputStream.writeUTF form it uses. */
    public TextBuffer(DataInputStream in, boolean utf) throws IOException {
        this(in.readUTF());
    }
    
    public final void setLength(int n) {
        ensureCapacity(n);
        length = n;
    }
    
    public final void setText(TextBuffer text) {
        length = 0;
        // Length is reset first, so the capacity check copies nothing old and the text is
        // replaced, not appended.
        appendChars(text.chars, 0, 0, text.length);
    }
    
    public final void appendChar(char c) {
        ensureCapacity(length + 1);
        chars[length++] = c;
    }
    
    public final void appendString(String s) {
        // Appends at the current length.
        appendChars(s.toCharArray(), length, 0, s.length());
    }
    
    /** Copies count chars from src[from] to position at; the length ends after them. */
    public final void appendChars(char[] src, int at, int from, int count) {
        ensureCapacity(at + count);
        System.arraycopy(src, from, chars, at, count);
        // The length ends after the copied chars even when at lies before the old end, so writing
        // at 0 truncates.
        length = at + count;
    }
    
    public final void setNumber(int n) {
        length = 0;
        appendString(String.valueOf(n));
    }
    
    public final void setPaddedNumber(int n, int digits) {
        length = 0;
        appendNumber(n, digits);
    }
    
    /** Appends n with at least digits digits, filled with zeros in front. */
    public final void appendNumber(int n, int digits) {
        String s = String.valueOf(n);
        // Zeros go in front: 7 with 3 digits gives "007". A number already that long is added
        // unpadded.
        for (int i = s.length(); i < digits; i++) {
            appendChar('0');
        }
        appendString(s);
    }
    
    private void ensureCapacity(int size) {
        if (size > chars.length) {
            // Grows to 16 past the need, so single appends rarely reallocate. Only the first
            // length chars are carried over.
            char[] newChars = new char[size + 16];
            System.arraycopy(chars, 0, newChars, 0, length);
            chars = newChars;
        }
    }
}
