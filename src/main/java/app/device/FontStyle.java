/*
 * Pairs a typeface with a name and a size. The static SCALED and FONT instances serve as markers
 * that TextViewHelper compares by identity. The no-argument constructor marks textSize as unset
 * with -1.
 */
package app.device;

import android.graphics.Typeface;

public final class FontStyle {
    public static FontStyle SCALED;
    public static FontStyle FONT;
    static {
        FontStyle.SCALED = new FontStyle();
        FontStyle.FONT = new FontStyle();
    }

    public final String fontName;
    public final Typeface typeface;
    public float textSize;

    public FontStyle() {
        this.typeface = null;
        this.fontName = null;
        this.textSize = -1f;
    }

    public FontStyle(Typeface typeface, String fontName) {
        this.typeface = typeface;
        this.fontName = fontName;
    }
}
