package app.compat.widget;

import android.widget.EdgeEffect;

public final class EdgeEffectCompat {
    // deltaDistance and displacement are fractions of the view's size.
    public static void onPull(EdgeEffect edgeEffect, float deltaDistance, float displacement) {
        androidx.core.widget.EdgeEffectCompat.onPull(edgeEffect, deltaDistance, displacement);
    }
}
