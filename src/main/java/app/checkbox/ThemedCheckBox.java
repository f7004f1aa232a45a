/*
 * Checkbox that is built on a context wrapped with a Material theme overlay, so its attributes
 * resolve against that overlay. The constructor reads an optional explicit button tint and two
 * boolean flags from the styled attributes. When the theme-colors flag is set and no tint exists,
 * onAttachedToWindow installs a four-state tint that is built once from theme colors and cached in
 * materialTintList. When centering is on and there is no text, onDraw shifts the canvas so the
 * button drawable sits mid-view, and moves the ripple hotspot by the same offset.
 */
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
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

import com.jalraren.mobileapp.R;

import app.styleable.Styleables;

/** A {@link AppCompatCheckBox} that wraps its context in a theme overlay and supports
 * automatically applying a Material checkbox tint list if {@link #useMaterialThemeColors} is true.
 */
public final class ThemedCheckBox extends AppCompatCheckBox {
    /**
     * Each row pairs an enabled condition with a checked condition (positive means set, negative
     * means unset), so exactly one row matches any combination; the row order must stay aligned
     * with color indices 0 to 3 in getMaterialThemeColorsTintList.
     */
    public static final int[][] CHECKED_STATES =
            new int[][] {
                    new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
                    new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked}
            };

    /**
     * Built on the first call to getMaterialThemeColorsTintList and reused afterwards, so later
     * setter calls do not recompute the colors.
     */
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

        // The overlay has to wrap the context in the super call, since nothing can run earlier in
        // a constructor; the view's own context is then the wrapped one.
        super(
                        MaterialThemeOverlay.wrap(context, attrs, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox),
                attrs,
                R.attr.checkboxStyle);

        // Rebinds the parameter to the wrapped context so the attribute lookup below resolves
        // against the overlay and not the caller's theme.
        context = getContext();

        // Index 0 of Styleables.CHECKBOX is read as a color state list, index 1 as the centering
        // flag (default true) and index 2 as the theme-colors flag (default false).
        TypedArray typedArray =
                ThemeEnforcement.obtainStyledAttributes(
                        context,
                        attrs,           Styleables.CHECKBOX,
                        R.attr.checkboxStyle,
                        R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        if (typedArray.hasValue(0)) {
            // A tint set here is non-null at attach time, so onAttachedToWindow leaves it in place
            // instead of applying the theme tint.
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(context, typedArray, 0));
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
        // The checked-and-enabled state layers the activated color at fraction 1.0, so an opaque
        // activated color comes out as itself. The other states blend on-surface over surface at
        // 0.54 or 0.38, so disabled boxes look the same whether checked or not.
        if (materialTintList == null) {
            int boxColor = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int controlColor = MaterialColors.getColor(this, R.attr.colorSurface);
            int controlHighlightColor = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int[] checkboxColorsList = new int[4];
            // state_enabled and state_checked
            checkboxColorsList[0] = MaterialColors.layer(controlColor, boxColor, 1.0f);
            // state_enabled and not state_checked
            checkboxColorsList[1] = MaterialColors.layer(controlColor, controlHighlightColor, 0.54f);
            // not state_enabled and state_checked
            checkboxColorsList[2] = MaterialColors.layer(controlColor, controlHighlightColor, 0.38f);
            // not state_enabled and not state_checked
            checkboxColorsList[3] = MaterialColors.layer(controlColor, controlHighlightColor, 0.38f);
            materialTintList = new ColorStateList(CHECKED_STATES, checkboxColorsList);
        }
        return materialTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs at attach so colors resolve from the view's final context; an explicit tint from
        // XML or from a caller wins, because the check requires that no tint is present.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The canvas is shifted by half the free width: a view width of 200 and a drawable width
        // of 32 give (200 - 32) / 2 = 84 pixels, or -84 in right-to-left layouts.
        if (centerIfNoText && TextUtils.isEmpty(getText())) {
            Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(this);
            if (buttonDrawable != null) {
                int direction = ViewUtils.isLayoutRtl(this) ? -1 : 1;
                int translationX =
                        (direction * (getWidth() - buttonDrawable.getIntrinsicWidth()) / 2);
                // Saving and restoring keeps the translation from leaking into any drawing done
                // after super.onDraw.
                int saveCount = canvas.save();
                canvas.translate(translationX, 0);
                super.onDraw(canvas);
                canvas.restoreToCount(saveCount);
                // The drawable's bounds are in unshifted coordinates, so the hotspot is moved by
                // the same translationX to stay over the drawn box.
                if (getBackground() != null) {
                    Rect bounds = buttonDrawable.getBounds();
                    DrawableCompat.setHotspotBounds(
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
        // Passing false clears any tint, including one set from XML in the constructor; it does
        // not restore that tint.
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (this.useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public void setCenterIfNoTextEnabled(boolean centerIfNoText) {
        // Only stores the flag; the change has no effect until onDraw next runs.
        this.centerIfNoText = centerIfNoText;
    }
}
