package app.device;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Wraps a FileInputStream and supports mark, reset, and markSupported
 * through the position of its FileChannel.
 * All other methods are passed through.
 * @see FileChannel
 */
public final class ChannelMarkInputStream extends FilterInputStream
{
    /**
     * Underlying Java FileChannel.
     */
    public FileChannel channel;

    /**
     * Current file mark, -1 if not set.
     */
    public long markPosition;

    /**
     * Constructor.
     * @param in the FileInputStream to wrap.
     */
    public ChannelMarkInputStream(FileInputStream in)
    {
        super(in);
        channel = in.getChannel();
        markPosition = -1L;
        // Marked at construction, so reset() works before any explicit mark.
        mark(0); // mark the current position
    }

    /**
     * Return true since mark is implemented.
     * @return true
     */
    @Override
    public boolean markSupported()
    {
        return true;
    }

    /**
     * Mark the current position.
     * @param readlimit ignored; positions work till the file closes
     */
    @Override
    public synchronized void mark(int readlimit)
    {
        try
        {
            markPosition = channel.position();
        }
        catch (IOException ex)
        {
            //Ignore exception but note we failed to mark
            markPosition = -1L;
        }
    }

    /**
     * Reset to the current mark position or throw {@link IOException}.
     * @exception IOException if no mark is set.
     */
    @Override
    public synchronized void reset() throws IOException
    {
        // A failed mark leaves -1, so reset fails here rather than seeking to a stale offset.
        if (markPosition == -1L)
        {
            throw new IOException("not marked");
        }
        // The channel shares its position with the wrapped FileInputStream, so this seek also
        // moves the stream.
        channel.position(markPosition);
    }
}
