/*
 * Mutable text style record that implements Styleable by returning its own fields, with the zone
 * fixed at -1 and the zone and source setters ignoring their input. attachFont swaps in an
 * AppletSocketThread reference, marking the style dirty when one was already set, and records each
 * new reference in dirtyRefs. clone builds a fresh style that keeps the ids and the visual fields.
 * WidgetElement.copyWith uses clone to give cloned widgets their own style.
 */
package app.layout;

import android.graphics.Typeface;

import app.applet.AppletSocketThread;
import app.device.FontStyle;

import com.facebook.yoga.YogaValue;

import java.util.HashSet;

public final class TextStyle implements Styleable, LayoutItem.IdProvider {
    public AppletSocketThread styleRef;
    public FontStyle background;
    public Object optionalData;
    public boolean dirty;
    /**
     * Gains an entry each time attachFont is given a different reference. Nothing in this class
     * clears it, so it holds every reference attached since construction.
     */
    public final HashSet dirtyRefs;
    public int fontStyle;
    public int id;
    public int uid;
    public float fontSize;
    public int backgroundColor;
    public int ellipsize;
    public int maxFontSize;
    public int minFontSize;
    public int textColor;
    public int gravity;
    public String appletClass;
    public boolean transparent;
    /**
     * typeface null, deviceIndex -1 and an undefined line height are the starting values, and
     * clone carries all three over.
     */
    public Typeface typeface = null;
    public int deviceIndex = -1;
    public YogaValue lineHeight = YogaValue.UNDEFINED;

    public TextStyle() {
        this.optionalData = null;
        this.dirtyRefs = new HashSet();
        this.dirty = false;
    }

    /**
     * Re-attaching the current reference does nothing. On a fresh style (styleRef null), the first
     * attach records the reference without setting dirty, while replacing an existing reference
     * sets dirty. Passing null after a reference replaces it, sets dirty and adds null to
     * dirtyRefs.
     */
    public void attachFont(AppletSocketThread appletSocketThread) {
        if (this.styleRef != appletSocketThread) {
            if (this.styleRef != null) {
                this.dirty = true;
            }
            this.styleRef = appletSocketThread;
            this.dirtyRefs.add(appletSocketThread);
        }
    }

    public boolean isTransparent() {
        return this.transparent;
    }

    /**
     * Always false, so WidgetElement.isPassive reports false whenever it falls back to this style.
     */
    @Override // app.layout.Styleable
    public boolean isPassive() {
        return false;
    }

    /**
     * Each getter reads the field of its own name, except getFontRef, which reads background.
     */
    @Override // app.layout.Styleable
    public int getGravity() {
        return this.gravity;
    }

    @Override // app.layout.Styleable
    public int getFontStyle() {
        return this.fontStyle;
    }

    /**
     * Always null, so a TextStyle nested as another TextStyle's optionalData becomes null in that
     * style's clone.
     */
    @Override // app.layout.Styleable
    public Styleable copyStyle() {
        return null;
    }

    @Override // app.layout.Styleable
    public void setSource(int i) {
    }

    @Override // app.layout.Styleable
    public void setZone(int i) {
    }

    /**
     * Fixed at -1 because setZone ignores its argument, so zone changes made through Styleable
     * have no effect on this class.
     */
    @Override // app.layout.Styleable
    public int getZone() {
        return -1;
    }

    @Override // app.layout.Styleable
    public float getFontSize() {
        return this.fontSize;
    }

    @Override // app.layout.Styleable
    public int getMaxFontSize() {
        return this.maxFontSize;
    }

    @Override // app.layout.Styleable
    public Typeface getTypeface() {
        return this.typeface;
    }

    @Override // app.layout.Styleable
    public FontStyle getFontRef() {
        return this.background;
    }

    @Override // app.layout.Styleable
    public int getTextColor() {
        return this.textColor;
    }

    @Override // app.layout.Styleable
    public int getEllipsize() {
        return this.ellipsize;
    }

    @Override // app.layout.Styleable
    public int getMinFontSize() {
        return this.minFontSize;
    }

    @Override // app.layout.Styleable
    public YogaValue getLineHeight() {
        return this.lineHeight;
    }

    @Override
    public int getID() {
        return this.id;
    }

    /**
     * The copy leaves out styleRef, dirty and dirtyRefs, so it starts clean with an empty set.
     * typeface, background and lineHeight are shared references.
     */
    @Override
    public Object clone() {
        TextStyle textStyle = new TextStyle();
        // id and uid are kept. A caller that needs a distinct id must assign one, as
        // WidgetElement.copyWith does with params.nextId.
        textStyle.id = this.id;
        textStyle.uid = this.uid;
        textStyle.appletClass = this.appletClass;

        // A String is shared as is, since strings cannot change. A Styleable is replaced by its
        // copyStyle result. Anything else, including null, is shared by reference.
        if(this.optionalData instanceof String)
            textStyle.optionalData = this.optionalData;
        else if(this.optionalData instanceof Styleable)
            textStyle.optionalData = ((Styleable)this.optionalData).copyStyle();
        else
            textStyle.optionalData = this.optionalData;

        textStyle.transparent = this.transparent;
        textStyle.typeface = this.typeface;
        textStyle.fontStyle = this.fontStyle;
        textStyle.fontSize = this.fontSize;
        textStyle.backgroundColor = this.backgroundColor;
        textStyle.textColor = this.textColor;
        textStyle.gravity = this.gravity;
        textStyle.deviceIndex = this.deviceIndex;
        textStyle.background = this.background;
        textStyle.ellipsize = this.ellipsize;
        textStyle.minFontSize = this.minFontSize;
        textStyle.maxFontSize = this.maxFontSize;
        textStyle.lineHeight = this.lineHeight;
        return textStyle;
    }
}
