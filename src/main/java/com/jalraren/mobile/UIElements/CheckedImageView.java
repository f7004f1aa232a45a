/*
 * Implements Checkable on an image view by keeping a checked flag and adding the checked drawable
 * state while it is set, so state-list drawables can react.
 */
package com.jalraren.mobile.UIElements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckedImageView extends AppCompatImageView implements Checkable {
    public static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public boolean checked;

    public CheckedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved for the checked state that mergeDrawableStates writes.
        final int extra_space = extraSpace + 1;
        final int[] drawableState = super.onCreateDrawableState(extra_space);
        final int[] states0 = isChecked() ? CHECKED_STATE_SET : null;
        if (states0 != null) {
            mergeDrawableStates(drawableState, states0);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean value) {
        // Returning early on an unchanged value skips a needless drawable refresh.
        if (checked == value) {
            return;
        }

        checked = value;
        refreshDrawableState();
    }

    @Override
    public final boolean isChecked() {
        return checked;
    }

    @Override
    public final void toggle() {
        setChecked(!checked);
    }
}
