package app.checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.jalraren.mobileapp.R;

import app.colors.ThemeColors;
import app.compat.ButtonCompat;
import app.drawable.DrawableHelper;
import app.overlay.ThemeOverlay;
import app.resources.ColorResources;
import app.styleable.Styleables;
import app.viewutil.RtlHelper;
import app.viewutil.StyledAttributes;

/** A {@link AppCompatCheckBox} that wraps its context in a theme overlay and supports
 * automatically applying a Material checkbox tint list if {@link #useMaterialThemeColors} is true.
 */
public final class ThemedCheckBox extends AppCompatCheckBox {
    public static final int[][] CHECKED_STATES =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    public ColorStateList materialTintList;

    /**
     * Depending on this value, applies a Material tint list to this checkbox.
     */
    public boolean useMaterialThemeColors;
    /**
     * Whether the button drawable is drawn centered when there is no text.
     */
    public boolean centerIfNoText;

    public ThemedCheckBox(Context context, AttributeSet attrs) {

        super(
                        ThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
                attrs,
                R.attr.checkboxStyle);

        context = getContext();

        TypedArray typedArray =
                StyledAttributes.obtain(
                        context,
                        attrs,           Styleables.CHECKBOX,
                        R.attr.checkboxStyle,
                        R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        if (typedArray.hasValue(0)) {
            ButtonCompat.setButtonTintList(this, ColorResources.getColorStateList(context, typedArray, 0));
        }

        useMaterialThemeColors = typedArray.getBoolean(2, false);
        centerIfNoText = typedArray.getBoolean(1, true);
        typedArray.recycle();
    }

    /**
     * Returns the ColorStateList built from the theme colors, creating it on first use.
     *
     * @return ColorStateList used to tint the checkbox.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (materialTintList == null) {
            int boxColor = ThemeColors.getColor(this, R.attr.colorControlActivated);
            int controlColor = ThemeColors.getColor(this, R.attr.colorSurface);
            int controlHighlightColor = ThemeColors.getColor(this, R.attr.colorOnSurface);
            int[] checkboxColorsList = new int[4];
            // state_enabled and state_checked
            checkboxColorsList[0] = ThemeColors.layer(controlColor, boxColor, 1.0f);
            // state_enabled and not state_checked
            checkboxColorsList[1] = ThemeColors.layer(controlColor, controlHighlightColor, 0.54f);
            // not state_enabled and state_checked
            checkboxColorsList[2] = ThemeColors.layer(controlColor, controlHighlightColor, 0.38f);
            // not state_enabled and not state_checked
            checkboxColorsList[3] = ThemeColors.layer(controlColor, controlHighlightColor, 0.38f);
            materialTintList = new ColorStateList(CHECKED_STATES, checkboxColorsList);
        }
        return materialTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (useMaterialThemeColors && ButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (centerIfNoText && TextUtils.isEmpty(getText())) {
            Drawable buttonDrawable = ButtonCompat.getButtonDrawable(this);
            if (buttonDrawable != null) {
                int direction = RtlHelper.isLayoutRtl(this) ? -1 : 1;
                int translationX =
                        (direction * (getWidth() - buttonDrawable.getIntrinsicWidth()) / 2);
                int saveCount = canvas.save();
                canvas.translate(translationX, 0);
                super.onDraw(canvas);
                canvas.restoreToCount(saveCount);
                if (getBackground() != null) {
                    Rect bounds = buttonDrawable.getBounds();
                    DrawableHelper.setHotspotBounds(
                            getBackground(),
                            bounds.left + translationX,
                            bounds.top,
                            bounds.right + translationX,
                            bounds.bottom);
                }
            } else {
                super.onDraw(canvas);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Sets whether the Material theme tint list is applied to the button; clears the tint if false.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (this.useMaterialThemeColors) {
            ButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            ButtonCompat.setButtonTintList(this, null);
        }
    }

    public void setCenterIfNoTextEnabled(boolean centerIfNoText) {
        this.centerIfNoText = centerIfNoText;
    }
}
