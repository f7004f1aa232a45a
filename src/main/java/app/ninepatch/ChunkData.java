package app.ninepatch;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The stretch regions and padding of a nine-patch image, read from the one-pixel marker border of
 * a plain PNG: black pixels on the top and left edges mark what stretches, on the bottom and right
 * edges the content padding. Stored beside the image once the border is cut off.
 */
public final class ChunkData implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final int NO_COLOR = 0x00000001;

    public int[] xDivs;
    public int[] yDivs;
    public int paddingLeft, paddingTop, paddingRight, paddingBottom;

    /** An image without a valid marker border comes back unchanged and without a chunk. */
    public static ChunkResult fromBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 3 || bitmap.getHeight() < 3) {
            return new ChunkResult(bitmap, null);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] top = new int[width - 2], bottom = new int[width - 2], left = new int[height - 2], right = new int[height - 2];
        bitmap.getPixels(top, 0, width - 2, 1, 0, width - 2, 1);
        bitmap.getPixels(bottom, 0, width - 2, 1, height - 1, width - 2, 1);
        bitmap.getPixels(left, 0, 1, 0, 1, 1, height - 2);
        bitmap.getPixels(right, 0, 1, width - 1, 1, 1, height - 2);
        ChunkData chunk = new ChunkData();
        chunk.xDivs = markedRuns(top);
        chunk.yDivs = markedRuns(left);
        int[] xPadding = markedRuns(bottom), yPadding = markedRuns(right);
        if (chunk.xDivs == null || chunk.yDivs == null || chunk.xDivs.length == 0 || chunk.yDivs.length == 0
                || xPadding == null || yPadding == null) {
            return new ChunkResult(bitmap, null);
        }
        // without padding marks the padding follows the first and last stretch region
        if (xPadding.length == 0) xPadding = chunk.xDivs;
        if (yPadding.length == 0) yPadding = chunk.yDivs;
        chunk.paddingLeft = xPadding[0];
        chunk.paddingRight = width - 2 - xPadding[xPadding.length - 1];
        chunk.paddingTop = yPadding[0];
        chunk.paddingBottom = height - 2 - yPadding[yPadding.length - 1];
        Bitmap content = Bitmap.createBitmap(bitmap, 1, 1, width - 2, height - 2);
        content.setDensity(bitmap.getDensity());
        return new ChunkResult(content, chunk);
    }

    // Start and end of each run of black pixels; null when a pixel is neither black nor transparent.
    private static int[] markedRuns(int[] pixels) {
        int[] runs = new int[pixels.length + 1];
        int count = 0;
        boolean inRun = false;
        for (int i = 0; i <= pixels.length; i++) {
            int pixel = i < pixels.length ? pixels[i] : 0;
            if (pixel != 0xFF000000 && pixel >>> 24 != 0) {
                return null;
            }
            boolean black = pixel == 0xFF000000;
            if (black != inRun) {
                runs[count++] = i;
                inRun = black;
            }
        }
        int[] result = new int[count];
        System.arraycopy(runs, 0, result, 0, count);
        return result;
    }

    /** The chunk in the layout the platform's NinePatch reads. */
    public byte[] toBytes() {
        int colors = (xDivs.length + 1) * (yDivs.length + 1);
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors)).order(ByteOrder.nativeOrder());
        buffer.put((byte) 1).put((byte) xDivs.length).put((byte) yDivs.length).put((byte) colors);
        buffer.putInt(0).putInt(0);
        buffer.putInt(paddingLeft).putInt(paddingRight).putInt(paddingTop).putInt(paddingBottom);
        buffer.putInt(0);
        for (int x : xDivs) buffer.putInt(x);
        for (int y : yDivs) buffer.putInt(y);
        for (int i = 0; i < colors; i++) buffer.putInt(NO_COLOR);
        return buffer.array();
    }
}
