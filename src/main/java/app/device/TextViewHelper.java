/*
 * Applies ellipsizing and text size to an AXTextView, taking them from a Styleable element or from
 * an explicit size. When the session handle has positive hSize and vSize, sizes are treated as
 * points and set in pixels at 96 dpi. Otherwise the element's font marker chooses between points,
 * auto-size bounds and a 36 dip default. applyTextStyle and applyScaledTextSize read the session
 * directly, so one must exist before they are called.
 */
package app.device;

import android.text.TextUtils;
import android.util.TypedValue;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.UIElements.AXTextView;

import app.layout.Styleable;

public final class TextViewHelper {

    public static void applyEllipsize(AXTextView tv, Styleable uie, TextUtils.TruncateAt ellipsize, int marqueeMode) {
        if (uie != null) {
            // Codes 1 to 4 override the passed ellipsize; any other code keeps it.
            switch (uie.getEllipsize()) {
                case 1: ellipsize = TextUtils.TruncateAt.START; break;
                case 2: ellipsize = TextUtils.TruncateAt.MIDDLE; break;
                case 3: ellipsize = TextUtils.TruncateAt.END; break;
                case 4: ellipsize = TextUtils.TruncateAt.MARQUEE; break;
            }
        }

        if (ellipsize == TextUtils.TruncateAt.MARQUEE) {
            tv.setMarqueeRepeatLimit(-1);
            tv.setScrollingMode(marqueeMode);
        }

        tv.setEllipsize(ellipsize);
    }

    public static void applyTextStyle(AXTextView tv, Styleable uie) {
        final float textSize = uie.getFontSize();
        FontStyle font = uie.getFontRef();

        final boolean dynamic = JalrarenHelper.session.sessionHandle.hSize > 0 && JalrarenHelper.session.sessionHandle.vSize > 0;
        if (dynamic) {
            // points to pixels at 96 dpi
            float px = textSize * 96f / 72f;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        } else if (font == FontStyle.SCALED) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PT, textSize);
        } else if (font == FontStyle.FONT) {
            // FONT and any other non-null font are sized by auto-size bounds from the element's
            // minimum and maximum instead of its font size; a null font falls back to 36 dip.
            tv.setAutoSizeBounds(uie.getMinFontSize(), uie.getMaxFontSize());
        } else if (font != null) {
            tv.setAutoSizeBounds(uie.getMinFontSize(), uie.getMaxFontSize());
        } else {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36f);
        }
    }

    public static void applyScaledTextSize(AXTextView tv, float pixelSize) {
        final boolean dynamic = JalrarenHelper.session.sessionHandle.hSize > 0 && JalrarenHelper.session.sessionHandle.vSize > 0;
        if (dynamic) {
            float px = pixelSize * 96f / 72f;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
        } else {
            // Without a sized session, the value is applied in points.
            tv.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PT, pixelSize);
        }
    }

    public static void applyRawTextSize(AXTextView tv, float rawSize) {
        tv.setTextSizeDimension(TypedValue.COMPLEX_UNIT_PX, rawSize);
    }
}
