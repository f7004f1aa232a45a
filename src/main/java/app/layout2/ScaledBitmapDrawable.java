package app.layout2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

/**
 * A layout image: a bitmap drawn scaled to the drawable's bounds. Each view gets its own copy, so
 * bounds and state are not shared.
 */
public class ScaledBitmapDrawable extends BitmapDrawable {
    public ScaledBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public ScaledBitmapDrawable(Resources res, BitmapDrawable source) {
        super(res, source.getBitmap());
        setGravity(source.getGravity());
        setTileModeXY(source.getTileModeX(), source.getTileModeY());
    }

    // An icon drawn in the given bounds, e.g. beside a line of text.
    public ScaledBitmapDrawable(Resources res, Bitmap bitmap, Rect bounds) {
        super(res, bitmap);
        setBounds(bounds);
    }
}
