package app.device;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalraren.mobile.JalrarenHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a stream of frames. Each frame is a key/value text header followed by a JPEG delimited by
 * FF D8 and FF D9. failureCount counts consecutive bad frames, and a fully read frame resets it to
 * 0.
 */
public final class JpegStreamDecoder extends DataInputStream
{
    public final byte[] startMarker;
    public final byte[] endMarker;

    public byte[] headerBuffer;
    public byte[] imageBuffer;

    public ResettableByteStream imageStream;
    public ResettableByteStream headerStream;

    public int imageLength;
    public int headerLength;
    public int failureCount;

    public Properties headerProps;

    public static final class ResettableByteStream extends ByteArrayInputStream
    {
        public ResettableByteStream(byte[] buff)
        {
            // Starts with nothing readable. setLimit opens a window after each fill.
            super(buff, 0, 0);
        }

        // Limit the readable bytes to length bytes past the mark
        public static void setLimit(ResettableByteStream stream, int length)
        {
            // Capped at the buffer size, e.g. mark 0 and length 300 on a 128-byte buffer give
            // count 128.
            stream.count = Math.min(stream.mark + length, stream.buf.length);
        }

    }

    public JpegStreamDecoder(InputStream inputStream)
    {
        super(new BufferedInputStream(inputStream, 262144));
        startMarker = new byte[] { (byte) 0xFF, (byte) 0xD8 };
        endMarker = new byte[] { (byte) 0xFF, (byte) 0xD9 };
        headerBuffer = new byte[128];
        imageBuffer = new byte[262144];
        imageStream = new ResettableByteStream(imageBuffer);
        headerStream = new ResettableByteStream(headerBuffer);
        failureCount = 0;
        headerProps = new Properties();
    }

    @Override
    public void close() throws IOException
    {
        imageStream.close();
        headerStream.close();
        super.close();
    }

    /**
     * Consumes bytes through the end of the marker and returns how many were read. Returns -1
     * after 262144 bytes, matching the mark limit used by readBitmap.
     */
    public int indexOfMarker(byte[] marker) throws IOException
    {
        int count = 0;
        for (int i = 0; i < 262144; i++)
        {
            byte b = (byte) readUnsignedByte();
            if (b == marker[count])
            {
                count++;
                if (count == marker.length)
                {
                    return (i + 1);
                }
            }
            else
            {
                count = 0;
            }
        }
        return -1;
    }

    public int indexOfMarkerFrom(byte[] marker) throws IOException
    {
        // We start our search at half of the expected image length
        // and keep going till 150% of that value,
        // in case the expected image size is not accurate
        int start = imageLength / 2;
        // Uses the previous frame's length. For example, 1000 scans bytes 500 to 1499 of the
        // image, after skipping the header.
        int end = 3 * imageLength / 2;
        skipBytes(start + headerLength);
        int count = 0;
        for (int i = 0; i < end - start; i++)
        {
            byte b = (byte) readUnsignedByte();
            if (b == marker[count])
            {
                count++;
                if (count == marker.length)
                {
                    // The offset is measured from the image start, just past the marker.
                    return start + i + 1;
                }
            }
            else
            {
                count = 0;
            }
        }
        return -1;
    }

    public int readContentLength() throws IOException
    {
        headerStream.reset();
        // Limits reads to this frame's header, so leftover bytes from a longer earlier header are
        // never parsed.
        ResettableByteStream.setLimit(headerStream, headerLength);
        headerProps.clear();
        headerProps.load(headerStream);
        // A missing key makes parseInt(null) throw NumberFormatException, which readBitmap
        // handles.
        int length = Integer.parseInt(headerProps.getProperty("Content-Length"));
        if (length < 0)
        {
            throw new NumberFormatException("Negative Content-Length: " + length);
        }
        return length;
    }

    public Bitmap readBitmap() throws IOException
    {
        // Marked once per frame, so every reset() below returns to the frame start.
        mark(262144); // Read one instance of frame

        try
        {
            int index = indexOfMarker(startMarker);
            if (index < 0)
            {
                headerLength = -1;
                reset();
                failureCount++;
                return null;
            }
            else
            {
                // The header is everything before FF D8. For example, a marker ending at offset 62
                // gives a 60-byte header.
                headerLength = index - startMarker.length;
            }
        }
        catch (IOException ex)
        {
            // Start marker of image not found,
            //re-position the stream to original position 
            reset();
            failureCount++;
            return null;
        }
        // Back to the frame start, so the header read begins at its first byte.
        reset();

        if (headerLength > 128) // Expand header buffer
        {
            // The buffer only grows. Shorter headers reuse it through setLimit.
            headerBuffer = new byte[headerLength];
            headerStream.close();
            headerStream = new ResettableByteStream(headerBuffer);
        }

        readFully(headerBuffer, 0, headerLength);

        try
        {
            // Find the end marker of image from Content-Length parameter of header
            imageLength = readContentLength();
        }
        catch (NumberFormatException ex)
        {
            // Content length is missing or invalid.
            // So we start looking for end marker from half of the previous
            // image length and go till 150% of that value.
            // If that was not found, we search from the start of the frame.
            reset();
            imageLength = indexOfMarkerFrom(endMarker);
            if (imageLength < 0)
            {
                reset();
                // Last resort: scan for the end marker from the frame start.
                imageLength = indexOfMarker(endMarker);
            }
        }
        catch (IllegalArgumentException illegalEx)
        {
            // If the content length string is not in the right format
            // Then use the same technique as for NumberFormatException
            reset();
            imageLength = indexOfMarkerFrom(endMarker);
            if (imageLength < 0)
            {
                reset();
                imageLength = indexOfMarker(endMarker);
            }
        }
        catch (IOException ex)
        {
            // Header could not be read, image is assumed corrupted
            reset();
            failureCount++;
            return null;
        }

        // Rewinds so the header is skipped again from the frame start.
        reset();

        if (imageLength < 0)
        {
            // End marker of image not found, image is assumed corrupted
            failureCount++;
            return null;
        }

        skipBytes(headerLength); // Skip the header

        // Read in 1 complete frame, expanding the image buffer as the data arrives
        int received = 0;
        while (received < imageLength)
        {
            if (received == imageBuffer.length)
            {
                // Capacity doubles but never exceeds imageLength, e.g. 600000 bytes grows 262144 →
                // 524288 → 600000. Long math keeps the doubling from overflowing int.
                byte[] expanded = new byte[(int) Math.min((long) imageLength, 2L * imageBuffer.length)];
                System.arraycopy(imageBuffer, 0, expanded, 0, received);
                imageBuffer = expanded;
                imageStream.close();
                imageStream = new ResettableByteStream(imageBuffer);
            }
            // Reads up to whichever comes first, current capacity or the frame end.
            int chunk = Math.min(imageLength, imageBuffer.length) - received;
            readFully(imageBuffer, received, chunk);
            received += chunk;
        }

        failureCount = 0;

        imageStream.reset();
        // The decoder sees only this frame's bytes, not stale bytes left by a larger earlier
        // frame.
        ResettableByteStream.setLimit(imageStream, imageLength);

        boolean enabled = JalrarenHelper.logging;
        return BitmapFactory.decodeStream(imageStream);
    }
}
