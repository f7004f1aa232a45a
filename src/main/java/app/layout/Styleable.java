/*
 * Read interface for text styling values such as font size limits, typeface, colour, ellipsize,
 * gravity and line height. It adds zone and source setters and a copyStyle hook that
 * TextStyle.clone calls on nested styles.
 */
package app.layout;

import android.graphics.Typeface;

import app.device.FontStyle;

import com.facebook.yoga.YogaValue;

public interface Styleable extends Cloneable {
    public Styleable copyStyle();

    public void setSource(int zone);

    public void setZone(int zone);

    public int getZone();

    public float getFontSize();

    public int getMaxFontSize();

    public Typeface getTypeface();

    public FontStyle getFontRef();

    public int getTextColor();

    public int getEllipsize();

    public int getMinFontSize();

    public YogaValue getLineHeight();

    int getGravity();

    int getFontStyle();

    boolean isPassive();
}
