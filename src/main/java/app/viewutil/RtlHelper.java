/*
 * Tells whether a view's resolved layout direction, read through ViewCompat, is right to left.
 */
package app.viewutil;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class RtlHelper {
    public static boolean isLayoutRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }
}
