package app.layout;

import android.graphics.Typeface;

import app.applet.AppletSocketThread;
import app.device.FontStyle;

import com.facebook.yoga.YogaValue;

import java.util.HashSet;

public final class TextStyle implements Styleable, LayoutItem.IdProvider {
    public AppletSocketThread styleRef;
    public FontStyle background;
    public Object content;
    public boolean dirty;
    public final HashSet dirtyRefs;
    public int fontSize;
    public int id;
    public int uid;
    public float lineHeight;
    public int lineSpacing;
    public int marginLeft;
    public int marginRight;
    public int marginTop;
    public int paddingLeft;
    public int paddingTop;
    public String text;
    public boolean visible;
    public Typeface typeface = null;
    public int zIndex = -1;
    public YogaValue width = YogaValue.UNDEFINED;

    public TextStyle() {
        this.content = null;
        this.dirtyRefs = new HashSet();
        this.dirty = false;
    }

    /**
     * Does nothing if the same reference is passed again. dirty is set only when an earlier
     * non-null reference is replaced, not on the first attach. Every new reference, null included,
     * goes into dirtyRefs, and nothing here removes it.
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

    public boolean isVisible() {
        return this.visible;
    }

    @Override // app.layout.Styleable
    public boolean isPassive() {
        return false;
    }

    /**
     * Several getters read fields with other names: gravity reads paddingTop, font style reads
     * fontSize, font size reads lineHeight, max font size reads marginRight, text colour reads
     * paddingLeft, ellipsize reads marginLeft, min font size reads marginTop and line height reads
     * width. Keep these pairings when renaming.
     */
    @Override // app.layout.Styleable
    public int getGravity() {
        return this.paddingTop;
    }

    @Override // app.layout.Styleable
    public int getFontStyle() {
        return this.fontSize;
    }

    /**
     * Always null, so a TextStyle nested as another TextStyle's content becomes null in that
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

    @Override // app.layout.Styleable
    public int getZone() {
        return -1;
    }

    @Override // app.layout.Styleable
    public float getFontSize() {
        return this.lineHeight;
    }

    @Override // app.layout.Styleable
    public int getMaxFontSize() {
        return this.marginRight;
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
        return this.paddingLeft;
    }

    @Override // app.layout.Styleable
    public int getEllipsize() {
        return this.marginLeft;
    }

    @Override // app.layout.Styleable
    public int getMinFontSize() {
        return this.marginTop;
    }

    @Override // app.layout.Styleable
    public YogaValue getLineHeight() {
        return this.width;
    }

    @Override
    public int getID() {
        return this.id;
    }

    /**
     * The copy leaves out styleRef, dirty and dirtyRefs, so it starts clean with an empty set.
     * typeface, background and width are shared references.
     */
    @Override
    public Object clone() {
        TextStyle textStyle = new TextStyle();
        textStyle.id = this.id;
        textStyle.uid = this.uid;
        textStyle.text = this.text;

        // String content is shared because it is immutable, and Styleable content is copied
        // through copyStyle. Anything else, null included, is shared by reference.
        if(this.content instanceof String)
            textStyle.content = this.content;
        else if(this.content instanceof Styleable)
            textStyle.content = ((Styleable)this.content).copyStyle();
        else
            textStyle.content = this.content;

        textStyle.visible = this.visible;
        textStyle.typeface = this.typeface;
        textStyle.fontSize = this.fontSize;
        textStyle.lineHeight = this.lineHeight;
        textStyle.lineSpacing = this.lineSpacing;
        textStyle.paddingLeft = this.paddingLeft;
        textStyle.paddingTop = this.paddingTop;
        textStyle.zIndex = this.zIndex;
        textStyle.background = this.background;
        textStyle.marginLeft = this.marginLeft;
        textStyle.marginTop = this.marginTop;
        textStyle.marginRight = this.marginRight;
        textStyle.width = this.width;
        return textStyle;
    }
}
