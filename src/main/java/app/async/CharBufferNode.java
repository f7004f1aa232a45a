/*
 * One chain link holding two char arrays, start, length and next.
 */
package app.async;

public final class CharBufferNode {
    public char[] buffer;
    public int length;
    public CharBufferNode next;
    public char[] extraBuffer;
    public int start;
}
