/*
 * Appends strings and chars into an array; length counts the used chars, and toString and indexOf
 * read only those. When space runs short, the array doubles in size, or grows to the exact size
 * needed if that is larger.
 */
package httputil;

/** A growable char buffer (HttpCore CharArrayBuffer). */
public final class CharArrayText {
    public char[] buffer;
    public int length;

    public CharArrayText(int capacity) {
        this.buffer = new char[capacity];
    }

    public void append(String str) {
        int newLength = this.length + str.length();
        if (newLength > this.buffer.length) {
            // Example: capacity 4 holding 3 chars, appending "abc" needs 6, doubling gives 8, so
            // capacity becomes 8; appending 10 chars instead needs 13, which beats 8.
            this.buffer = java.util.Arrays.copyOf(this.buffer, Math.max(this.buffer.length << 1, newLength));
        }
        str.getChars(0, str.length(), this.buffer, this.length);
        this.length = newLength;
    }

    public void appendChar(char ch) {
        ensureCapacity(1);
        this.buffer[this.length++] = ch;
    }

    /** Makes room for required more chars. */
    public void ensureCapacity(int required) {
        if (required > this.buffer.length - this.length) {
            // A zero-capacity buffer doubles to 0, so the needed size wins and the buffer grows.
            this.buffer = java.util.Arrays.copyOf(this.buffer, Math.max(this.buffer.length << 1, this.length + required));
        }
    }

    public char charAt(int i) {
        return this.buffer[i];
    }

    public int indexOf(int ch, int from, int to) {
        // Bounds are clamped to 0 and length, so an empty or out-of-range window returns -1
        // instead of failing.
        for (int i = Math.max(from, 0); i < Math.min(to, this.length); i++) {
            if (this.buffer[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    public String substring(int from, int to) {
        return new String(this.buffer, from, to - from);
    }

    @Override
    public String toString() {
        return new String(this.buffer, 0, this.length);
    }
}
