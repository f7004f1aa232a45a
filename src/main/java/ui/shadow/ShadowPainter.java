/*
 * Keeps paints and colours for drawing a shadow. setShadowColor derives three translucent versions
 * of one base colour and gives the darkest to centerPaint; the constructor starts with black and a
 * fill-style corner paint whose settings edgePaint copies.
 */
package ui.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {
    public final Paint cornerPaint;
    public final Paint edgePaint;
    public int darkColor;
    public int midColor;
    public int lightColor;
    public final Path shadowPath = new Path();
    public Paint transparentPaint = new Paint();
    public final Paint centerPaint = new Paint();

    public static final int[] threeStopColors = new int[3];
    public static final float[] threeStopPositions = {0f, 0.5f, 1f};
    public static final int[] fourStopColors = new int[4];
    public static final float[] fourStopPositions = {0f, 0f, 0.5f, 1f};

    public ShadowPainter() {
        // centerPaint is set by its field initializer before this body runs, so setShadowColor can
        // already use it.
        this.setShadowColor(Color.BLACK);
        this.transparentPaint.setColor(Color.TRANSPARENT);
        this.cornerPaint = new Paint(4);
        this.cornerPaint.setStyle(Paint.Style.FILL);
        this.edgePaint = new Paint(this.cornerPaint);
    }

    public final void setShadowColor(int i) {
        // Only alpha changes: black becomes 0x44000000, 0x14000000 and fully transparent
        // 0x00000000.
        this.darkColor = ColorUtils.setAlphaComponent(i, 0x44);
        this.midColor = ColorUtils.setAlphaComponent(i, 0x14);
        this.lightColor = ColorUtils.setAlphaComponent(i, 0x00);
        this.centerPaint.setColor(this.darkColor);
    }
}
