/*
 * Pairs a decoded bitmap with its optional nine-patch chunk and turns the pair into a drawable.
 */
package app.ninepatch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import app.layout2.ScaledBitmapDrawable;

/** A decoded image and, for a nine-patch, its chunk; the bitmap no longer has the marker border. */
public final class ChunkResult {
    public final Bitmap bitmap;
    public final ChunkData chunkData;

    public ChunkResult(Bitmap bitmap, ChunkData chunkData) {
        this.bitmap = bitmap;
        this.chunkData = chunkData;
    }

    public Drawable buildDrawable(Resources resources) {
        // A null bitmap gives no drawable.
        if (bitmap == null) {
            return null;
        }
        // Without a chunk, the bitmap is drawn through ScaledBitmapDrawable.
        if (chunkData == null) {
            return new ScaledBitmapDrawable(resources, bitmap);
        }
        // toBytes supplies the serialized chunk. The Rect carries the padding width of each side,
        // as NinePatchDrawable takes it, not a rectangle's corners.
        return new NinePatchDrawable(resources, bitmap, chunkData.toBytes(),
                new Rect(chunkData.paddingLeft, chunkData.paddingTop, chunkData.paddingRight, chunkData.paddingBottom), null);
    }
}
