/*
 * Forwards drawing, bounds, padding, size, opacity, alpha, colour filter and state to one wrapped
 * drawable. The wrapped drawable's invalidate and schedule requests are relayed through this
 * drawable's own callback. WrapperState carries the density and the wrapped drawable's constant
 * state, so a subclass's newDrawable can build a copy whose inner drawable is created afresh for
 * the given resources. With nothing wrapped, queries answer as for an empty drawable: no padding,
 * size -1 and translucent opacity.
 */
package app.layout2;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A drawable that draws another one, which subclasses may place inside their own bounds. Its
 * state keeps the density the subclass state was made for and the wrapped drawable's state.
 */
public abstract class WrapperDrawable extends Drawable implements Drawable.Callback {
    public WrapperState wrapperState;
    public Drawable drawable;

    public abstract static class WrapperState extends Drawable.ConstantState {
        // 0 dpi counts as 160
        public int density = 160;
        public Drawable.ConstantState drawableState;

        /**
         * Takes orig's density and inner state, then a non-null res overrides the density. For
         * example, orig 320 with res at 480 gives 480.
         */
        public WrapperState(WrapperState orig, Resources res) {
            if (orig != null) {
                density = orig.density;
                drawableState = orig.drawableState;
            }
            if (res != null) {
                int dpi = res.getDisplayMetrics().densityDpi;
                // A reported dpi of 0 is stored as 160.
                density = dpi == 0 ? 160 : dpi;
            }
        }

        @Override
        public Drawable newDrawable() {
            return newDrawable(null);
        }

        @Override
        public abstract Drawable newDrawable(Resources res);

        @Override
        public int getChangingConfigurations() {
            // Configuration changes come only from the inner state, and there are none without it.
            return drawableState != null ? drawableState.getChangingConfigurations() : 0;
        }
    }

    public WrapperDrawable(WrapperState state, Resources res) {
        wrapperState = state;
        // Each wrapper built from a state with an inner state gets its own inner drawable for res,
        // so copies do not share bounds.
        if (state != null && state.drawableState != null) {
            setDrawable(state.drawableState.newDrawable(res));
        }
    }

    public void setDrawable(Drawable drawable) {
        // Clearing the old drawable's callback stops it invalidating this wrapper after it is
        // replaced.
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            // The new inner drawable takes the current bounds at once and then follows
            // onBoundsChange.
            drawable.setBounds(getBounds());
            if (wrapperState != null) {
                // Recording the new inner state keeps later copies made from this state in step
                // with what is drawn.
                wrapperState.drawableState = drawable.getConstantState();
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        if (drawable != null) {
            drawable.setBounds(bounds);
        }
    }

    @Override
    public boolean getPadding(Rect padding) {
        return drawable != null && drawable.getPadding(padding);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means the drawable has no intrinsic size.
        return drawable != null ? drawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable != null ? drawable.getIntrinsicHeight() : -1;
    }

    @Override
    public int getOpacity() {
        // -2 is PixelFormat.TRANSLUCENT.
        return drawable != null ? drawable.getOpacity() : -2;
    }

    @Override
    public void setAlpha(int alpha) {
        if (drawable != null) {
            drawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (drawable != null) {
            drawable.setColorFilter(colorFilter);
        }
    }

    @Override
    public boolean isStateful() {
        return drawable != null && drawable.isStateful();
    }

    @Override
    public boolean onStateChange(int[] state) {
        // Returns true only when the inner drawable's state really changed. Re-running
        // onBoundsChange lets a subclass that places the drawable inside its bounds redo that
        // placement.
        if (drawable != null && drawable.isStateful() && drawable.setState(state)) {
            onBoundsChange(getBounds());
            return true;
        }
        return false;
    }

    @Override
    public Drawable.ConstantState getConstantState() {
        // The same state object is returned, so every copy shares it and its recorded inner state.
        return wrapperState;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
