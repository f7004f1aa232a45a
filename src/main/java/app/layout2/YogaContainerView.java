/*
 * A ViewGroup sized from the layout of a Yoga node that a LayoutDelegate supplies, along with
 * every layout-params operation. onMeasure spans the node's children on each axis whose
 * layout-params value is -3, scales by the Container's factors, and grows to at least the spec
 * size. When children reach past the left or top edge and exceed the spec, all children move into
 * an inner ContentView placed at the negated offset, and later add and remove calls are forwarded
 * to it. Hiding the view marks the content to be offset again on the next measure.
 */
package app.layout2;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.facebook.yoga.YogaNode;

import app.layout.Container;

public final class YogaContainerView extends ViewGroup implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Measured extent in local coordinates: left and top hold the smallest scaled child position,
     * and ContentView takes its size from this rect too.
     */
    public final RectF bounds = new RectF();
    public ContentView contentView;
    public LayoutDelegate delegate;
    /**
     * Starts true, so the first measure with a node passes the offset to the delegate;
     * onGlobalLayout sets it again once the view has been hidden.
     */
    public boolean needsReposition = true;
    public boolean wasShown;

    public YogaContainerView(Context context) {
        super(context);
        // Registered at construction so onGlobalLayout runs on each global layout of the tree.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Each layout-params method of both the container and ContentView calls through this delegate,
     * so it must be set with setParentItem before params are generated or checked.
     */
    public interface LayoutDelegate {
        boolean checkParams(LayoutParams params);

        LayoutParams convertLayoutParams(LayoutParams params);

        LayoutParams createDefaultLayoutParams();

        LayoutParams createLayoutParams(AttributeSet attrs);

        void offsetContent(int deltaX, int deltaY);

        YogaNode getContainerNode();
    }

    /** Inner view that takes over the children once the content extends past the top or left edge. */
    public final class ContentView extends ViewGroup {
        public ContentView(Context context) {
            super(context);
        }

        @Override
        public final LayoutParams generateLayoutParams(AttributeSet attrs) {
            return YogaContainerView.this.delegate.createLayoutParams(attrs);
        }

        @Override
        public final LayoutParams generateLayoutParams(LayoutParams layoutParams) {
            return YogaContainerView.this.delegate.convertLayoutParams(layoutParams);
        }

        @Override
        public final boolean checkLayoutParams(LayoutParams layoutParams) {
            return YogaContainerView.this.delegate.checkParams(layoutParams);
        }

        @Override
        public final LayoutParams generateDefaultLayoutParams() {
            return YogaContainerView.this.delegate.createDefaultLayoutParams();
        }

        /**
         * Children are not positioned here; the container only sets this view's own size and
         * place.
         */
        @Override
        public final void onLayout(boolean changed, int l, int t, int r, int b) {
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the specs and takes the container's bounds, so measureChild in
            // ensureContentAndMeasure simply fixes this size.
            setMeasuredDimension((int) YogaContainerView.this.bounds.width(), (int) YogaContainerView.this.bounds.height());
        }
    }

    public final void ensureContentAndMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are copied out before removeAllViews, because removal changes the child list,
        // and are then reparented in order. contentView is assigned before addView, so the
        // overriding addView sees view == contentView and attaches it to this view.
        if (this.contentView == null) {
            int i;
            int N = getChildCount();
            View[] views = new View[N];
            for (i = 0; i < N; i++) {
                views[i] = getChildAt(i);
            }
            removeAllViews();
            this.contentView = new ContentView(getContext());
            setClipChildren(false);
            setClipToPadding(false);
            for (i = 0; i < N; i++) {
                this.contentView.addView(views[i]);
            }
            addView(this.contentView);
        }
        // Runs on every call, also when the content view already exists.
        measureChild(this.contentView, widthMeasureSpec, heightMeasureSpec);
    }

    public void setParentItem(LayoutDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public final LayoutParams generateLayoutParams(AttributeSet attrs) {
        return this.delegate.createLayoutParams(attrs);
    }

    @Override
    public final LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return this.delegate.convertLayoutParams(layoutParams);
    }

    @Override
    public final boolean checkLayoutParams(LayoutParams layoutParams) {
        return this.delegate.checkParams(layoutParams);
    }

    @Override
    public final LayoutParams generateDefaultLayoutParams() {
        return this.delegate.createDefaultLayoutParams();
    }

    @Override
    public final void addView(View view, int index, LayoutParams params) {
        // Once the content view exists, every other view goes into it; the view == contentView
        // check lets ensureContentAndMeasure attach the content view itself.
        if (this.contentView == null || this.contentView == view) {
            super.addView(view, index, params);
        } else {
            this.contentView.addView(view, index, params);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int i;
        this.bounds.setEmpty();
        if (this.delegate != null) {
            YogaNode node = this.delegate.getContainerNode();
            if (node != null) {
                // Only a layout-params width of -3 runs the span calculation; any other width
                // falls through to the default size below.
                if (getLayoutParams().width == -3) {
                    w = node.getChildCount();
                    // bounds.left starts at 0 and becomes the smallest child x, and right the
                    // largest x plus width.
                    for (i = w - 1; i >= 0; i--) {
                        YogaNode child = node.getChildAt(i);
                        float x = child.getLayoutX();
                        this.bounds.left = Math.min(this.bounds.left, x);
                        this.bounds.right = Math.max(this.bounds.right, child.getLayoutWidth() + x);
                    }
                    if (this.bounds.left > 0.0f) {
                        this.bounds.right = (this.bounds.right - this.bounds.left) - 0.0f;
                        this.bounds.left = 0.0f;
                    }
                    RectF rectF = this.bounds;
                    // Both edges are scaled by the Container's horizontal factor, so the offset
                    // and the width scale together.
                    rectF.left *= ((Container) node.getData()).getHorizontalScalingFactor();
                    rectF = this.bounds;
                    rectF.right *= ((Container) node.getData()).getHorizontalScalingFactor();
                    float desired = (float) MeasureSpec.getSize(widthMeasureSpec);
                    // Example: children from x -40 to 100 with factor 1 give left -40 and right
                    // 100; with a spec of 120, right = max(140, 120) - 40 = 100, and width 140 >
                    // 120 with a negative left creates the content view. A spec of 200 gives right
                    // 160, width 200, and no content view.
                    this.bounds.right = Math.max(this.bounds.width(), desired) + this.bounds.left;
                    if (this.bounds.left < 0.0f && this.bounds.width() > desired) {
                        ensureContentAndMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                // The same steps for the vertical axis, using y, height and the vertical factor.
                if (getLayoutParams().height == -3) {
                    w = node.getChildCount();
                    for (i = w - 1; i >= 0; i--) {
                        YogaNode child = node.getChildAt(i);
                        float y = child.getLayoutY();
                        this.bounds.top = Math.min(this.bounds.top, y);
                        this.bounds.bottom = Math.max(this.bounds.bottom, child.getLayoutHeight() + y);
                    }
                    if (this.bounds.top > 0.0f) {
                        this.bounds.bottom = (this.bounds.bottom - this.bounds.top) - 0.0f;
                        this.bounds.top = 0.0f;
                    }
                    RectF rectF = this.bounds;
                    rectF.top *= ((Container) node.getData()).getVerticalScalingFactor();
                    rectF = this.bounds;
                    rectF.bottom *= ((Container) node.getData()).getVerticalScalingFactor();
                    float desiredHeight = (float) MeasureSpec.getSize(heightMeasureSpec);
                    this.bounds.bottom = Math.max(this.bounds.height(), desiredHeight) + this.bounds.top;
                    if (this.bounds.top < 0.0f && this.bounds.height() > desiredHeight) {
                        ensureContentAndMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
                if (this.needsReposition) {
                    this.needsReposition = false;
                    // The (int) cast truncates toward zero, so a left of -40.6 sends an offset of
                    // 40 to the delegate.
                    this.delegate.offsetContent(-((int) this.bounds.left), -((int) this.bounds.top));
                }
            }
        }
        // Any axis still of zero size takes the View default from the suggested minimum and the
        // spec.
        if (this.bounds.width() == 0.0f) {
            this.bounds.right = (float) getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        }
        if (this.bounds.height() == 0.0f) {
            this.bounds.bottom = (float) getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        }
        // Rounding keeps the measured size and the onLayout offset in whole pixels; Math.round
        // rounds halves up, so -40.5 becomes -40.
        this.bounds.left = (float) Math.round(this.bounds.left);
        this.bounds.right = (float) Math.round(this.bounds.right);
        this.bounds.top = (float) Math.round(this.bounds.top);
        this.bounds.bottom = (float) Math.round(this.bounds.bottom);
        setMeasuredDimension((int) this.bounds.width(), (int) this.bounds.height());
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // With no content view, this method positions nothing.
        if (this.contentView != null) {
            // Example: with bounds.left = -40 and a measured width of 140, the content view spans
            // x 40 to 180.
            int x = -((int) this.bounds.left), y = -((int) this.bounds.top);
            this.contentView.layout(x, y, x + this.contentView.getMeasuredWidth(), y + this.contentView.getMeasuredHeight());
        }
    }

    @Override
    public final void removeView(View view) {
        // A view-based removal goes to the content view unless the view is the content view
        // itself.
        if (this.contentView == null || this.contentView == view) {
            super.removeView(view);
        } else {
            this.contentView.removeView(view);
        }
    }

    @Override
    public final void removeViewInLayout(View view) {
        if (this.contentView == null || this.contentView == view) {
            super.removeViewInLayout(view);
        } else {
            this.contentView.removeViewInLayout(view);
        }
    }

    @Override
    public final void removeViewsInLayout(int start, int count) {
        // Once the content view exists, indexes refer to the children it wraps, so index-based
        // removals always go there.
        if (this.contentView == null) {
            super.removeViewsInLayout(start, count);
        } else {
            this.contentView.removeViewsInLayout(start, count);
        }
    }

    @Override
    public final void removeViewAt(int index) {
        if (this.contentView == null) {
            super.removeViewAt(index);
        } else {
            this.contentView.removeViewAt(index);
        }
    }

    @Override
    public final void removeViews(int start, int count) {
        if (this.contentView == null) {
            super.removeViews(start, count);
        } else {
            this.contentView.removeViews(start, count);
        }
    }

    @Override
    public final void removeAllViewsInLayout() {
        if (this.contentView == null) {
            super.removeAllViewsInLayout();
        } else {
            this.contentView.removeAllViewsInLayout();
        }
    }

    @Override
    public final void onGlobalLayout() {
        // Only a change from shown to hidden, wasShown true and isShown() false, sets
        // needsReposition; both branches record the current state.
        boolean shown = isShown();
        if (shown || !this.wasShown) {
            this.wasShown = shown;
        } else {
            this.wasShown = shown;
            this.needsReposition = true;
        }
    }
}
