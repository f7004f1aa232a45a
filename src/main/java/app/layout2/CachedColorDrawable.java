/*
 * Rounded-rectangle gradient drawable with an 8dp corner radius that skips setColor calls
 * repeating the last applied color.
 */
package app.layout2;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;

public final class CachedColorDrawable extends GradientDrawable {
    public int lastColor;

    public static CachedColorDrawable create(Resources res, int color) {
        CachedColorDrawable drawable = new CachedColorDrawable();
        drawable.setShape(0);
        drawable.setColor(color);
        drawable.setCornerRadius(8.0f * res.getDisplayMetrics().density);
        return drawable;
    }

    @Override
    public final void setColor(int color) {
        // lastColor starts at 0, so setting color 0 on a new instance changes nothing.
        if (color != this.lastColor) {
            super.setColor(color);
            this.lastColor = color;
        }
    }
}
