/*
 * A LinearLayout that can cap its size along its orientation axis during measurement and can make
 * its minimum follow that axis. Vertical layouts use maxHeight and minHeight, horizontal ones use
 * maxWidth and minWidth. The setters store a value and request a layout, and onMeasure rewrites
 * the incoming spec for that one axis before LinearLayout measures.
 */
package app.layout2;

import android.content.Context;
import android.widget.LinearLayout;

public final class BoundedLinearLayout extends LinearLayout {
    /**
     * Values read in onMeasure: 0 and -2 leave the spec unchanged, -1 turns it into AT_MOST of the
     * requested size, and a positive value also caps that size; for the minimums, -1 makes the
     * view minimum follow each requested size.
     */
    public int maxHeight;
    public int maxWidth;
    public int minHeight;
    public int minWidth;

    public BoundedLinearLayout(Context context) {
        super(context);
        this.maxWidth = 0;
        this.maxHeight = 0;
        this.minWidth = 0;
        this.minHeight = 0;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int requestedWidth;
        // Orientation 1 is LinearLayout.VERTICAL; the spec for the cross axis passes through
        // unchanged in both branches.
        if (getOrientation() == 1) {
            int requestedHeight = MeasureSpec.getSize(heightMeasureSpec);
            if (this.minHeight == -1 && getMinimumHeight() != requestedHeight) {
                setMinimumHeight(requestedHeight);
            }
            if (!(this.maxHeight == 0 || this.maxHeight == -2)) {
                if (this.maxHeight == -1) {
                    // Integer.MIN_VALUE is MeasureSpec.AT_MOST, so an EXACTLY spec becomes an
                    // upper bound and the layout may shrink to fit its content.
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight, Integer.MIN_VALUE);
                } else if (this.maxHeight > 0) {
                    // Example: a requested 600 with maxHeight 400 gives AT_MOST 400, while a
                    // requested 300 keeps AT_MOST 300.
                    if (requestedHeight < 0 || requestedHeight > this.maxHeight) {
                        requestedHeight = this.maxHeight;
                    }
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(requestedHeight, Integer.MIN_VALUE);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            requestedWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (this.minWidth == -1 && getMinimumWidth() != requestedWidth) {
                setMinimumWidth(requestedWidth);
            }
            if (!(this.maxWidth == 0 || this.maxWidth == -2)) {
                if (this.maxWidth == -1) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth, Integer.MIN_VALUE);
                } else if (this.maxWidth > 0) {
                    if (requestedWidth < 0 || requestedWidth > this.maxWidth) {
                        requestedWidth = this.maxWidth;
                    }
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(requestedWidth, Integer.MIN_VALUE);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setMaxHeight(int maxHeight) {
        if (this.maxHeight != maxHeight) {
            this.maxHeight = maxHeight;
            requestLayout();
            invalidate();
        }
    }

    public void setMaxWidth(int maxWidth) {
        if (this.maxWidth != maxWidth) {
            this.maxWidth = maxWidth;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Only non-negative values are pushed to the view minimum here; -1 is applied later in
     * onMeasure from each incoming spec.
     */
    public void setMinHeight(int minHeight) {
        if (this.minHeight != minHeight) {
            this.minHeight = minHeight;
            if (minHeight >= 0) {
                setMinimumHeight(minHeight);
            }
            requestLayout();
        }
    }

    public void setMinWidth(int minWidth) {
        if (this.minWidth != minWidth) {
            this.minWidth = minWidth;
            if (minWidth >= 0) {
                setMinimumWidth(minWidth);
            }
            requestLayout();
        }
    }
}
