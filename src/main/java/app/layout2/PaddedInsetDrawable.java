/*
 * A wrapper drawable that shrinks the wrapped drawable's bounds by four insets, each a pixel count
 * plus a fraction of the outer width or height. InsetState holds the four InsetValue objects and
 * is shared through newDrawable, or copied with pixel parts rescaled when the density differs.
 * Bounds, intrinsic size, opacity and padding all resolve these same insets.
 */
package app.layout2;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class PaddedInsetDrawable extends WrapperDrawable {
    /**
     * Scratch rects reused on each call: adjustedBounds by onBoundsChange, insetRect by getOpacity
     * and getPadding.
     */
    public final Rect adjustedBounds = new Rect();
    public final Rect insetRect = new Rect();
    public InsetState state;

    public static final class InsetValue implements Cloneable {
        public final float fraction;
        public int pixels;

        public InsetValue() {
            this(0.0f, 0);
        }

        public InsetValue(float fraction, int pixels) {
            this.fraction = fraction;
            this.pixels = pixels;
        }

        @Override
        public final InsetValue clone() {
            return new InsetValue(this.fraction, this.pixels);
        }

        /**
         * Example: pixels 4 and fraction 0.1 against 200 give 4 + 20 = 24; the fraction part is
         * truncated toward zero.
         */
        public final int resolve(int maxValue) {
            return this.pixels + ((int) (this.fraction * ((float) maxValue)));
        }

        /**
         * Scales pixels by newDensity / oldDensity, rounding to nearest: 3 px from 160 to 240
         * gives (720 + 80) / 160 = 5. Fractions stay as they are.
         */
        public final void rescale(int oldDensity, int newDensity) {
            if (this.pixels != 0) {
                this.pixels = (oldDensity == 0 || newDensity == 0 || oldDensity == newDensity) ? this.pixels : ((this.pixels * newDensity) + (oldDensity >> 1)) / oldDensity;
            }
        }
    }

    public static final class InsetState extends WrapperState {
        public InsetValue insetBottom;
        public InsetValue insetLeft;
        public InsetValue insetRight;
        public InsetValue insetTop;

        /**
         * Insets are cloned, so rescaling the copy does not alter orig; with no orig all four
         * insets start at zero.
         */
        public InsetState(InsetState orig, Resources res) {
            super(orig, res);
            if (orig != null) {
                this.insetLeft = orig.insetLeft.clone();
                this.insetTop = orig.insetTop.clone();
                this.insetRight = orig.insetRight.clone();
                this.insetBottom = orig.insetBottom.clone();
                if (orig.density != this.density) {
                    this.insetLeft.rescale(orig.density, this.density);
                    this.insetTop.rescale(orig.density, this.density);
                    this.insetRight.rescale(orig.density, this.density);
                    this.insetBottom.rescale(orig.density, this.density);
                    return;
                }
                return;
            }
            this.insetLeft = new InsetValue();
            this.insetTop = new InsetValue();
            this.insetRight = new InsetValue();
            this.insetBottom = new InsetValue();
        }

        @Override
        public final Drawable newDrawable(Resources res) {
            // A null Resources, or a density equal to this state's, shares this state; a
            // densityDpi of 0 counts as 160. Example: a state at 160 with resources at 320 gets a
            // new InsetState(this, res).
            boolean densityChanged = true;
            if (res != null) {
                int density = res.getDisplayMetrics().densityDpi;
                if (density == 0) {
                    density = 160;
                }
                if (density == this.density) {
                    densityChanged = false;
                }
            } else {
                densityChanged = false;
            }
            return new PaddedInsetDrawable((densityChanged ? new InsetState(this, res) : this), res);
        }
    }

    /**
     * Whole-pixel insets with no fraction; the constructor below takes fractions with no pixels.
     * Both replace the zero insets of a fresh state before the drawable is set.
     */
    public PaddedInsetDrawable(Drawable drawable, int insetLeftPixels, int insetTopPixels, int insetRightPixels, int insetBottomPixels) {
        this(new InsetState(null, null), null);
        this.state.insetLeft = new InsetValue(0.0f, insetLeftPixels);
        this.state.insetTop = new InsetValue(0.0f, insetTopPixels);
        this.state.insetRight = new InsetValue(0.0f, insetRightPixels);
        this.state.insetBottom = new InsetValue(0.0f, insetBottomPixels);
        setDrawable(drawable);
    }

    public PaddedInsetDrawable(Drawable drawable, float insetLeftFract, float insetTopFract, float insetRightFract, float insetBottomFract) {
        this(new InsetState(null, null), null);
        this.state.insetLeft = new InsetValue(insetLeftFract, 0);
        this.state.insetTop = new InsetValue(insetTopFract, 0);
        this.state.insetRight = new InsetValue(insetRightFract, 0);
        this.state.insetBottom = new InsetValue(insetBottomFract, 0);
        setDrawable(drawable);
    }

    public PaddedInsetDrawable(InsetState state, Resources res) {
        super(state, res);
        this.state = state;
    }

    @Override
    @TargetApi(21)
    public final void getOutline(Outline outline) {
        // The outline comes straight from the wrapped drawable; no inset is applied here.
        this.drawable.getOutline(outline);
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // Example: bounds 0,0,200,100 with fraction 0.1 on every side become 20,10,180,90 before
        // reaching the superclass.
        this.adjustedBounds.set(bounds);
        this.adjustedBounds.left += this.state.insetLeft.resolve(bounds.width());
        this.adjustedBounds.top += this.state.insetTop.resolve(bounds.height());
        this.adjustedBounds.right -= this.state.insetRight.resolve(bounds.width());
        this.adjustedBounds.bottom -= this.state.insetBottom.resolve(bounds.height());
        super.onBoundsChange(this.adjustedBounds);
    }

    @Override
    public final int getIntrinsicWidth() {
        // Inverts the fractional insets: an intrinsic 80 with left and right at 0.1 gives 80 / 0.8
        // = 100, plus both pixel insets. -1 is returned when the wrapped drawable has no intrinsic
        // width or the fractions sum to 1 or more, where the division would fail or go negative.
        int intrinsicWidth = this.drawable.getIntrinsicWidth();
        float denom = this.state.insetLeft.fraction + this.state.insetRight.fraction;
        if (intrinsicWidth < 0 || denom >= 1.0f) {
            return -1;
        }
        return this.state.insetRight.pixels + ((int) (((float) intrinsicWidth) / (1.0f - denom))) + this.state.insetLeft.pixels;
    }

    @Override
    public final int getIntrinsicHeight() {
        // The same inversion for the top and bottom insets.
        int intrinsicHeight = this.drawable.getIntrinsicHeight();
        float denom = this.state.insetTop.fraction + this.state.insetBottom.fraction;
        if (intrinsicHeight < 0 || denom >= 1.0f) {
            return -1;
        }
        return this.state.insetBottom.pixels + (((int) (((float) intrinsicHeight) / (1.0f - denom))) + this.state.insetTop.pixels);
    }

    @Override
    public final int getOpacity() {
        int opacity = this.drawable.getOpacity();
        computeInsets(this.insetRect);
        // -1 and -3 are PixelFormat.OPAQUE and TRANSLUCENT: an opaque wrapped drawable leaves the
        // inset strips uncovered, so any positive inset makes the whole drawable translucent.
        if (opacity == -1 && (this.insetRect.left > 0 || this.insetRect.top > 0 || this.insetRect.right > 0 || this.insetRect.bottom > 0)) {
            return -3;
        }
        return opacity;
    }

    @Override
    public final boolean getPadding(Rect padding) {
        boolean result = super.getPadding(padding);
        computeInsets(this.insetRect);
        padding.left += this.insetRect.left;
        padding.right += this.insetRect.right;
        padding.top += this.insetRect.top;
        padding.bottom += this.insetRect.bottom;
        // OR-ing the four insets gives nonzero exactly when any inset is nonzero, so padding is
        // reported when the base or the insets add some.
        if (result || (((this.insetRect.left | this.insetRect.right) | this.insetRect.top) | this.insetRect.bottom) != 0) {
            return true;
        }
        return false;
    }

    public final void computeInsets(Rect result) {
        // Resolves against the full bounds from getBounds, as onBoundsChange does, not against the
        // shrunken rect.
        Rect bounds = getBounds();
        result.left = this.state.insetLeft.resolve(bounds.width());
        result.right = this.state.insetRight.resolve(bounds.width());
        result.top = this.state.insetTop.resolve(bounds.height());
        result.bottom = this.state.insetBottom.resolve(bounds.height());
    }
}
