/*
 * Forwards a drawable's hotspot bounds, in its own pixel coordinates, to DrawableCompat.
 */
package app.drawable;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public final class DrawableHelper {
    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(drawable, left, top, right, bottom);
    }
}
