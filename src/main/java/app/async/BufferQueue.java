/*
 * Plain holder for the head and tail of a CharBufferNode chain and a size count.
 */
package app.async;

public final class BufferQueue {
    public CharBufferNode head;
    public int size;
    public CharBufferNode tail;
}
