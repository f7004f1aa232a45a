/*
 * A FrameLayout that scrolls its single child on both axes at once. It handles touch drags, flings
 * driven by an OverScroller, mouse-wheel and rotary scrolling, D-pad and space-key scrolling, edge
 * glows and nested scrolling, plus a paging mode in which a fling moves by exactly one page. Touch
 * input goes through onInterceptTouchEvent, which decides per axis whether a drag starts, and then
 * onTouchEvent, which applies deltas through overScrollBy and on release either flings or springs
 * back; computeScroll then steps the scroller each frame. Every scroll position passes through the
 * overridden scrollTo, which clamps it to the child's size and, outside paging mode, copies it
 * into contents.offsetX/offsetY. Positions and focus requests made before layout wait in
 * pendingSetScrollX/Y and pendingFocusView until onLayout applies them.
 */
package app.layout;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.FocusFinder;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.EdgeEffect;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.ViewConfigurationCompat;
import app.compat.insets.ViewUtils;
import app.compat.widget.EdgeEffectCompat;
import app.core.CommandUtils;
import app.device.NodeStyle;
import app.flex.FlexLayout;
import app.layout2.ReflectiveGestureDetector;
import app.tasks.SwitchRunnable;
import app.logging.NetworkEvent;

import java.util.List;

/**
 * Holds at most one direct child, because every addView overload throws once a child is present.
 * Many Page members here are no-ops or return fixed values, and the real work is forwarded to
 * contents, parentLayout or the LayoutUtils and ViewUtils helpers.
 */
public final class DualAxisScrollView extends FrameLayout implements Page {

    public static final int ZERO = 0;


    /**
     * Read by scrollByMaybeSmooth. When true, key and focus scrolls go through animateScrollBy;
     * when false, they jump at once through scrollBy.
     */
    public void setSmoothScrollingEnabled(boolean enabled) {
        smoothScrollingEnabled = enabled;
    }

    /**
     * Turns a fling into a move by one page in paging mode.
     */
    public final class PagingFlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Read once, when the listener is built in setScrolling, which runs after the constructor
         * has set touchSlop. For example, a touch slop of 16 px gives a 32 px minimum swipe
         * distance.
         */
        public final int distanceThreshold = touchSlop * 2;
        /**
         * Also captured once at construction, so later changes to minFlingVelocity do not reach a
         * listener that already exists.
         */
        public final int velocityThreshold = minFlingVelocity;

        /**
         * The listener only acts while ReflectiveGestureDetector.sLongPressHandled is true. The
         * four direction tests run in order, so a diagonal swipe that passes both a horizontal and
         * a vertical test moves horizontally. Distances are measured from the down event e1 to the
         * current event e2, not between successive moves.
         */
        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (ReflectiveGestureDetector.sLongPressHandled == true) {
                int fromX = (int) e1.getX();
                int toX = (int) e2.getX();
                int fromY = (int) e1.getY();
                int toY = (int) e2.getY();
                // Finger moved left far enough and fast enough. For example, fromX 500 and toX 400
                // give 100 > 32, and with velocityX -2000 the page advances. The index is capped
                // at pageCountX, which counts the pages after the first, so it is also the last
                // valid index.
                if ((fromX - toX) > distanceThreshold && Math.abs(velocityX) > velocityThreshold) {
                    // Next page to the right
                    currentPageX = Math.min(pageCountX, currentPageX + 1);
                    // The target scroll is the page index times the page size. For example, page 2
                    // with 1080 px pages gives 2160.
                    int newPos = currentPageX * pageWidth;
                    // Both axes are animated over 250 ms, and the other axis is reset to the start
                    // of its current page, so any partial offset on that axis is also snapped.
                    animateScroll(newPos, currentPageY * pageHeight, 250, Page.DECELERATE);
                    // The contents offset is set to the target at once, before the animation
                    // finishes. In paging mode scrollTo does not update it, so this assignment is
                    // the only place a fling records the new offset.
                    contents.offsetX = newPos;

                } else if ((toX - fromX) > distanceThreshold && Math.abs(velocityX) > velocityThreshold) {
                    // Previous page to the left
                    currentPageX = Math.max(0, currentPageX - 1);
                    int newPos = currentPageX * pageWidth;
                    animateScroll(newPos, currentPageY * pageHeight, 250, Page.DECELERATE);
                    contents.offsetX = newPos;
                } else if ((fromY - toY) > distanceThreshold && Math.abs(velocityY) > velocityThreshold) {
                    // Next page below
                    currentPageY = Math.min(pageCountY, currentPageY + 1);
                    int newPos = currentPageY * pageHeight;
                    animateScroll(currentPageX * pageWidth, newPos, 250, Page.DECELERATE);
                    contents.offsetY = newPos;

                } else if ((toY - fromY) > distanceThreshold && Math.abs(velocityY) > velocityThreshold) {
                    // Previous page above
                    currentPageY = Math.max(0, currentPageY - 1);
                    int newPos = currentPageY * pageHeight;
                    animateScroll(currentPageX * pageWidth, newPos, 250, Page.DECELERATE);
                    contents.offsetY = newPos;
                } else {
                    // Returning false lets onInterceptTouchEvent keep its own decision, because it
                    // ORs this result into its interception flag.
                    return false;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * When this is null, the view behaves like a plain FrameLayout for measuring, layout and
     * layout params. When it is set, those go through the flex container, unless a separate layout
     * is also set.
     */
    public Container parentLayout;

    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Only read by getMode and copied by copyWith.
     */
    public int mode = 0;

    /**
     * The scroller that scrolls content for us
     */
    public OverScroller scroller = new OverScroller(getContext());


    /**
     * The child content view of this scroller (if present).
     */
    public ViewGroup layout;

    @Override
    public void setContents(LayoutHostView contents) {
        this.contents = contents;
    }

    @Override
    public LayoutHostView getContents() {
        return contents;
    }

    @Override
    public Page2 getPage() {
        // contents must be set before this is called. The page comes from the contents' detach
        // object, not from this view.
        return contents.detach.getRootPage();
    }

    @Override
    public NodeStyle getAttributes() {
        return attributes;
    }

    /**
     * Cloned rather than shared when copyWith builds a copy.
     */
    public NodeStyle attributes;

    /**
     * Number of pages after the first one, per axis, in paging mode
     */
    public int pageCountX = 0;

    /**
     * Set in onLayout as the scaled content height divided by the page height, minus one. For
     * example, 3500 / 1080 truncates to 3, giving 2 extra pages; the partial remainder does not
     * count.
     */
    public int pageCountY = 0;

    /**
     * The view's own height from the last onLayout. A change in either page dimension triggers a
     * page recount in paging mode.
     */
    public int pageHeight;

    /**
     * The view's own width from the last onLayout. The space key also compares it with the
     * layout's width to decide which axis to page along.
     */
    public int pageWidth;

    /**
     * Half the current width, used as the largest single arrow-key jump when no focusable lies in
     * that direction. For example, a 1080 px wide view gives 540.
     */
    public int getMaxScrollAmountHorizontal() {
        return (int) (getWidth() * 0.5f);
    }

    /**
     * Half the current height, the vertical counterpart used by arrowKeyScroll.
     */
    public int getMaxScrollAmountVertical() {
        return (int) (getHeight() * 0.5f);
    }

    /**
     * Yoga node that carries this view as its data. getContainerNode reads its owner.
     */
    public YogaNode node = new YogaNode();


    /**
     * When true, scrollTo stops copying positions into the contents offset, and the fling listener
     * and onLayout manage the offset page by page.
     */
    public boolean pagingMode;

    /**
     * Integer.MAX_VALUE marks "no value". onScrollChanged records the latest position here, and
     * isAnimating reports activity while either field differs from MAX_VALUE.
     */
    public int pendingScrollX = Integer.MAX_VALUE;
    public int pendingScrollY = Integer.MAX_VALUE;

    public LayoutHostView contents;

    /**
     * Page indices in paging mode. They are moved by the fling listener, and onLayout derives them
     * from a pending scroll position rounded to the nearest page.
     */
    public int currentPageX = 0;
    public int currentPageY = 0;

    public void setLayout(ViewGroup layout) {
        this.layout = layout;
    }

    /**
     * onPageChanged is called only while a touch drag is in progress. setPagingMode(false)
     * replaces whatever listener was set here.
     */
    public Page.PageListener scrollChangedListener;

    /**
     * -1 means no position is pending. offsetContent stores values here and isScrolling applies
     * them; only the X field is tested, so the Y value is applied together with X.
     */
    public int pendingSetScrollX = -1;
    public int pendingSetScrollY = -1;

    /**
     * Scratch rectangle shared by the focus, key and visibility helpers. Each of those calls
     * overwrites it, so a result has to be read before the next such call.
     */
    public final Rect tempRect = new Rect();

    /**
     * Created by setScrolling(true) and fed only from onInterceptTouchEvent, and only while
     * sLongPressHandled is true.
     */
    public GestureDetector gestureDetector;

    /**
     * Set when the root page was recycled and must be attached again
     */
    public boolean deferredDispatch = false;

    /**
     * When set to true, the scroll view measures its child to make it fill the currently
     * visible area.
     */
    @ViewDebug.ExportedProperty(category = "layout")
    public boolean fillViewport;

    /**
     * When true, the layout is in the process of being laid out. During this time
     * a focused child is remembered and only scrolled to after layout.
     */
    public boolean isLayoutDirty = true;
    /**
     * A child that asked for focus while layout was pending. onLayout scrolls to it, if it is
     * still a descendant, and then clears it.
     */
    public View pendingFocusView = null;

    /**
     * True while this view owns the touch stream, either because a drag passed the touch slop or
     * because a touch-down caught a running fling.
     */
    public boolean beingDragged = false;
    public VelocityTracker velocityTracker;
    /**
     * Index-independent id of the finger being tracked. INVALID_POINTER_ID means no touch-down
     * landed on the content.
     */
    public int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Per-axis locks chosen when a drag starts. onTouchEvent zeroes the delta of any axis that is
     * not dragging, and the choice holds until beingDragged is cleared.
     */
    public boolean horizontalDragging = false;
    public boolean verticalDragging = false;
    public boolean smoothScrollingEnabled = true;
    public int lastTouchX;
    public int lastTouchY;
    /**
     * Running total of the offsets reported by nested scrolling parents. The velocity tracker is
     * fed events shifted by this amount so that parent movement does not look like finger
     * movement. The total resets on every ACTION_DOWN.
     */
    public int lastTouchOffsetX;
    public int lastTouchOffsetY;
    /**
     * Scaled values from ViewConfiguration. The touch slop gates the start of a drag, and the
     * fling velocities bound the fling decision and the tracked velocity.
     */
    public int touchSlop;
    public int minFlingVelocity;
    public int maxFlingVelocity;

    /**
     * overscrollDistance limits how far a touch drag may pass the bounds; overflingDistance limits
     * a fling in computeScroll.
     */
    public int overscrollDistance;
    public int overflingDistance;

    /**
     * Out-parameters for the nested pre-scroll call: index 0 holds X and index 1 holds Y.
     */
    public final int[] scrollConsumed = new int[2];
    public final int[] scrollOffset = new int[2];
    /**
     * Pixels per unit of a scroll axis value, used to turn wheel and rotary input into pixel
     * deltas.
     */
    public float horizontalScrollFactor;
    public float verticalScrollFactor;

    /**
     * The four edge effects are created together and cleared together in setOverScrollMode, so a
     * null check on topEdge alone guards all four.
     */
    public EdgeEffect leftEdge;
    public EdgeEffect rightEdge;
    public EdgeEffect topEdge;
    public EdgeEffect bottomEdge;
    /**
     * Set by animateScrollBy. Another call within 250 ms of it jumps instead of animating.
     */
    public long lastScrollTime;

    /**
     * Posted 33 ms after each scroll change in onScrollChanged.
     */
    public final SwitchRunnable scrollChangedRunnable = new SwitchRunnable(this, 13);

    /**
     * Zero on both axes does nothing, so no animation is started and lastScrollTime is not
     * touched.
     */
    public final void scrollByMaybeSmooth(int deltaX, int deltaY) {
        if (deltaX != 0 || deltaY != 0) {
            if (smoothScrollingEnabled) {
                animateScrollBy(deltaX, deltaY);
            } else {
                scrollBy(deltaX, deltaY);
            }
        }
    }

    public DualAxisScrollView(Context context) {
        super(context);
        this.setFocusable(true);
        this.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS); //allows views inside layout to have focus
        // Without this, a ViewGroup skips its own draw pass and the edge glows painted in draw
        // would never appear.
        this.setWillNotDraw(false);
        // Slop, fling speeds, overscroll distances and scroll factors are read once here, scaled
        // for the current display density.
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        overscrollDistance = configuration.getScaledOverscrollDistance();
        overflingDistance = configuration.getScaledOverflingDistance();
        horizontalScrollFactor = ViewConfigurationCompat.getScaledHorizontalScrollFactor(configuration, context);
        verticalScrollFactor = ViewConfigurationCompat.getScaledVerticalScrollFactor(configuration, context);
        // Links the Yoga node back to this view, and hides content that overflows the node.
        node.setData(this);
        node.setOverflow(YogaOverflow.HIDDEN);
    }



    @Override
    public final void onRecycle() {
        // Runs only when the view sits in a parent layout. deferredDispatch makes the next
        // onAttach forward onAttach to contents.detach again.
        if (parentLayout != null) {
            deferredDispatch = true;
            contents.detach.onRecycle();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change, so repeated calls do not request layout passes. INVISIBLE
        // still maps to FLEX, so an invisible view keeps its space in the Yoga layout; only GONE
        // maps to NONE.
        if (visibility != getVisibility()) {
            super.setVisibility(visibility);
            LayoutUtils.requestLayoutPass(this);
            if (getVisibility() != GONE) {
                node.setDisplay(YogaDisplay.FLEX);
            } else {
                node.setDisplay(YogaDisplay.NONE);
            }
        }
    }


    /**
     * How far X can scroll: the child's width minus the padded viewport, never below zero. For
     * example, a 2000 px child in a 1080 px view with 20 px padding on each side gives 2000 - 1040
     * = 960.
     */
    private int getHorizontalScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            scrollRange = Math.max(0, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
        }
        return scrollRange;
    }
    /**
     * Vertical counterpart: the child's height minus the padded viewport height, floored at zero.
     * With no child the range is 0.
     */
    private int getVerticalScrollRange() {
        int scrollRange = 0;
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            scrollRange = Math.max(0, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
        }
        return scrollRange;
    }

    /**
     * This has no effect for containers that do not need extra data
     *
     * @param extraData
     */
    @Override
    public void setExtraData(Object extraData) {
    }

    @Override
    public Object getExtraData() {
        return null;
    }


    @Override
    public void setSource(int source) {
    }

    @Override
    public int getSource() {
        return 0;
    }

    /**
     * The id is stored as the contents' z-order rather than the view id; copyWith later uses this
     * value as the copy's view id.
     */
    @Override
    public void setID(int id) {
        contents.zOrder = id;
    }

    @Override
    public int getID() {
        return contents.zOrder;
    }

    /**
     * The component used to host all contents
     *
     * @return
     */
    @Override
    public ViewGroup getLayout() {
        // Falls back to this view itself when no separate layout has been set.
        return layout != null ? layout : this;
    }

    @Override
    public void setPreset(int preset) {
    }

    @Override
    public int getPreset() {
        return -1;
    }

    @Override
    public void setZone(int zone) {
    }

    @Override
    public int getZone() {
        return -1;
    }

    @Override
    public void setPage(Page2 page) {
    }

    @Override
    public TextStyle getApplet() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public YogaNode getNode() {
        return node;
    }

    @Override
    public Container getParentLayout() {
        return parentLayout;
    }

    @Override
    public int getCurrentHighlightColour() {
        return LayoutUtils.resolveSpacing(this);
    }

    @Override
    public int getDynamicMode() {
        // Returns the stack index of the contents.
        return getContents().stackIndex;
    }

    @Override
    public final void attachTo(Container container) {
        // The container receives both this view and its Yoga node.
        container.attachView(this, getNode());
    }

    @Override
    public YogaNode getContainerNode() {
        // The owner of this view's Yoga node, meaning its Yoga parent.
        return getNode().getOwner();
    }

    @Override
    public Page getEnclosingScrollView() {
        return LayoutUtils.findScrollContainer(this);
    }

    /**
     * As a scrolling container this delays the pressed state of its children, so a touch that
     * turns into a drag does not flash a child as pressed.
     */
    @Override
    public final boolean shouldDelayChildPressedState() {
        return true;
    }

    @Override
    public boolean getPagingMode() {
        return pagingMode;
    }

    @Override
    public void setPassive(boolean passive) {
    }

    @Override
    public final boolean isPassive() {
        return false;
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final boolean isActive() {
        return false;
    }

    @Override
    public final boolean onStatus(int action) {
        return false;
    }

    @Override
    public final void onDetach() {
        LayoutUtils.applyVisibility(this);
    }

    @Override
    public final void scrollToTop() {
        // Animated: it goes through animateScrollBy, so it jumps instead if another scroll
        // happened within the last 250 ms.
        smoothScrollTo(0, 0);
    }

    @Override
    public final boolean isEnabled2() {
        // Requires both a parent layout and an enabled root page.
        return parentLayout != null && contents.detach.isEnabled2();
    }

    @Override
    public final void reset() {
        // Applies a pending offsetContent position if the view is already laid out; otherwise the
        // position stays pending.
        isScrolling();
    }

    @Override
    public final void setScrollMode(int page) {
    }

    @Override
    public final ViewGroup.LayoutParams convertLayoutParams(ViewGroup.LayoutParams layoutParams) {
        // Without a parent layout this uses FrameLayout's own conversion; inside a flex container
        // every params object is wrapped into FlexLayout.LayoutParams.
        Container container = parentLayout;
        if (container == null) {
            return generateLayoutParams(layoutParams);
        }
        return new FlexLayout.LayoutParams(layoutParams);
    }

    @Override
    public final ViewGroup.LayoutParams createLayoutParams(AttributeSet attrs) {
        // Within a flex container, params parsed from XML attributes come from the container, so
        // they match what checkParams expects.
        FlexLayout container = parentLayout;
        if (container != null) {
            return container.generateLayoutParams(attrs);
        } else {
            return generateLayoutParams(attrs);
        }
    }

    @Override
    public final ViewGroup.LayoutParams createDefaultLayoutParams() {
        // Default params come from the same source as createLayoutParams, so checkParams accepts
        // them.
        FlexLayout container = parentLayout;
        if (container != null) {
            return container.generateDefaultLayoutParams();
        } else {
            return generateDefaultLayoutParams();
        }
    }

    @Override
    public final boolean checkParams(ViewGroup.LayoutParams params) {
        // Inside a flex container only FlexLayout.LayoutParams pass; standalone, FrameLayout's
        // usual check applies.
        Container container = parentLayout;
        if (container == null) {
            return super.checkLayoutParams(params);
        }
        return params instanceof FlexLayout.LayoutParams;
    }

    @Override
    public final boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        // Routes ViewGroup's own check, used during addView, through the same rule as checkParams.
        return checkParams(params);
    }

    @Override
    public void setParentLayout(Container parentLayout) {
        this.parentLayout = parentLayout;
    }

    /**
     * Creates a new scroll view sharing the contents and settings of this one.
     */
    @Override
    public final LayoutItem copyWith(Container container, LayoutItem.CloneParams options) {
        // The copy shares the same contents object with this view. It copies the mode and paging
        // settings and the Yoga style and z-order, but not the scroll position, listeners, gesture
        // detector or parent layout.
        DualAxisScrollView copy = new DualAxisScrollView(getContext());
        copy.mode = mode;
        copy.pagingMode = pagingMode;
        copy.pageCountX = pageCountX;
        copy.pageCountY = pageCountY;
        copy.pageWidth = pageWidth;
        copy.pageHeight = pageHeight;
        copy.contents = contents;
        copy.node.copyStyle(node);
        copy.node.setZOrder(node.getZOrder());
        // The copy's view id is taken from the shared contents' z-order, the same value setID
        // writes.
        copy.setId(copy.contents.zOrder);
        NodeStyle attributes = this.attributes;
        if (attributes != null) {
            try {
                // If the clone fails, the stack trace is printed and the copy keeps null
                // attributes.
                copy.attributes = (NodeStyle) attributes.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return copy;
    }

    /**
     * Children get the key first; only keys they do not use can scroll this view.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Let the focused view react to the key first
        if (super.dispatchKeyEvent(event)) {
            return true;
        }

        boolean handled = false;

        // Clears any rectangle left from an earlier helper call before the key is handled.
        tempRect.setEmpty();

        final View child = getChildAt(0);
        // Scrolling is possible when the child plus padding is larger than the view on at least
        // one axis.
        final boolean canScroll = child != null
                && (getHeight() < child.getHeight() + getPaddingTop() + getPaddingBottom()
                || getWidth() < child.getWidth() + getPaddingLeft() + getPaddingRight());

        if (!canScroll) {

            // When nothing can scroll and this view itself holds focus, focus moves to the next
            // downward focusable inside it. The result reports whether focus moved.
            if (this.isFocused()) {
                View v = this.findFocus();
                if (v == this) {
                    v = null;
                }
                v = FocusFinder.getInstance().findNextFocus(this, v, View.FOCUS_DOWN);
                return v != null && v != this && v.requestFocus(View.FOCUS_DOWN);
            }

            return false;
        }

        // Only key-down events scroll, so a key-up returns false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // A plain arrow scrolls by a step or moves to the next focusable; with Alt
                    // held it jumps to that end of the content.
                    if (!event.isAltPressed()) {
                        handled = arrowKeyScroll(View.FOCUS_UP);
                    } else {
                        handled = scrollToBoundFocus(View.FOCUS_UP);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (!event.isAltPressed()) {
                        handled = arrowKeyScroll(View.FOCUS_DOWN);
                    } else {
                        handled = scrollToBoundFocus(View.FOCUS_DOWN);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (!event.isAltPressed()) {
                        handled = arrowKeyScroll(View.FOCUS_LEFT);
                    } else {
                        handled = scrollToBoundFocus(View.FOCUS_LEFT);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (!event.isAltPressed()) {
                        handled = arrowKeyScroll(View.FOCUS_RIGHT);
                    } else {
                        handled = scrollToBoundFocus(View.FOCUS_RIGHT);
                    }
                    break;
                // Paging is chosen by comparing the layout's size with the page size. When both
                // axes are larger it pages vertically, Shift reverses the direction, and with no
                // layout nothing happens. handled stays false here, so the key is reported as
                // unhandled even when the view scrolls.
                case KeyEvent.KEYCODE_SPACE:

                    boolean horizontal = layout != null && layout.getWidth() > pageWidth;
                    boolean vertical = layout != null && layout.getHeight() > pageHeight;
                    if (horizontal && vertical) {
                        scrollToPageFocus(event.isShiftPressed() ? View.FOCUS_UP : View.FOCUS_DOWN);
                    } else if (horizontal) {
                        scrollToPageFocus(event.isShiftPressed() ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
                    } else if (vertical) {
                        scrollToPageFocus(event.isShiftPressed() ? View.FOCUS_UP : View.FOCUS_DOWN);
                    }
                    break;
            }
        }
        return handled;
    }

    /**
     * Draws the overscroll edge effects on top of the content.
     *
     * @param canvas - the canvas on which the view is drawn
     */
    @Override
    public final void draw(Canvas canvas) {
        // The content is drawn first, so the edge glows paint on top of it.
        super.draw(canvas);
        // topEdge is non-null exactly when all four edges exist, since setOverScrollMode creates
        // and clears them together.
        if (topEdge != null) {
            final int scrollX = getScrollX();
            final int height;
            final int width;
            final float translateY;
            final float translateX;
            // Before API 21 padding is always treated as clipping, so the glows are sized to the
            // padded area and offset by the left and top padding.
            if (Build.VERSION.SDK_INT >= 21 ? getClipToPadding() : true) {
                width = getWidth() - getPaddingLeft() - getPaddingRight();
                height = getHeight() - getPaddingTop() - getPaddingBottom();
                translateX = getPaddingLeft();
                translateY = getPaddingTop();
            } else {
                width = getWidth();
                height = getHeight();
                translateX = 0;
                translateY = 0;
            }
            final int scrollY = getScrollY();
            boolean needsInvalidate = false;
            if (!leftEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // EdgeEffect draws along a top edge, so a 270° turn lays it along the left. min(0,
                // scrollX) makes it follow the content when it is dragged past the left bound.
                canvas.rotate(270);
                canvas.translate(-height + translateY - scrollY, Math.min(0, scrollX));
                leftEdge.setSize(height, width);
                needsInvalidate |= leftEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!rightEdge.isFinished()) {
                final int restoreCount = canvas.save();
                canvas.rotate(90);
                // A 90° turn puts the glow on the right side. max(range, scrollX) + width places
                // it at the content's right end, or beyond that while overscrolled past the range.
                canvas.translate(-translateY + scrollY, -(Math.max(getHorizontalScrollRange(), scrollX) + width));
                rightEdge.setSize(height, width);
                needsInvalidate |= rightEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!topEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // The top glow is moved by scrollX so it stays in view, and by min(0, scrollY) so
                // it follows content pulled down past the top.
                canvas.translate(translateX + scrollX, Math.min(0, scrollY) + translateY);
                topEdge.setSize(width, height);
                needsInvalidate |= topEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (!bottomEdge.isFinished()) {
                final int restoreCount = canvas.save();
                // Rotating 180° about (width, 0) maps the drawing into [width, 2*width], and the
                // -width shift brings it back over the visible area. The Y offset puts it at the
                // content's bottom, or beyond that while overscrolled.
                canvas.translate(-width + translateX + scrollX, Math.max(getVerticalScrollRange(), scrollY) + height + translateY);
                canvas.rotate(180, width, 0);
                bottomEdge.setSize(width, height);
                needsInvalidate |= bottomEdge.draw(canvas);
                canvas.restoreToCount(restoreCount);
            }
            if (needsInvalidate) {
                // An edge's draw returns true while it still animates, so another frame is
                // requested until all glows settle.
                ViewUtils.Animation.postInvalidateOnAnimation(this);
            }
        }
    }


    @Override
    public final void onEvent(NetworkEvent response) {
    }

    /**
     * Both axes are UNSPECIFIED, so the child may measure larger than the viewport; that extra
     * size is what makes scrolling possible. The size hint is the parent size minus padding,
     * floored at 0.
     */
    @Override
    public final void measureChild(View child, int parentWidthMeasureSpec,
                                      int parentHeightMeasureSpec) {
        final int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, View.MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingLeft()
                        - getPaddingRight()), View.MeasureSpec.UNSPECIFIED);
        final int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, View.MeasureSpec.getSize(parentHeightMeasureSpec) - getPaddingTop()
                        - getPaddingBottom()), View.MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Same as measureChild, but margins and already-used space are also subtracted from the hint,
     * which is again floored at zero.
     */
    @Override
    public final void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                                 int parentHeightMeasureSpec, int heightUsed) {
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) child.getLayoutParams();

        final int childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, View.MeasureSpec.getSize(parentWidthMeasureSpec)
                - getPaddingLeft()
                - getPaddingRight()
                - lp.leftMargin - lp.rightMargin
                - widthUsed), View.MeasureSpec.UNSPECIFIED);

        final int childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, View.MeasureSpec.getSize(parentHeightMeasureSpec) - getPaddingTop()
                        - getPaddingBottom()
                        - lp.topMargin - lp.bottomMargin
                        - heightUsed), View.MeasureSpec.UNSPECIFIED);

        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * Applies a scroll position set with {@link #offsetContent} once the view is laid out.
     *
     * @return true if the pending position was applied
     */
    @Override
    public final boolean isScrolling() {
        // Despite its name, this applies a position stored by offsetContent. Until the view is
        // laid out the position stays pending and false is returned. A running fling is aborted
        // first so that its next frame does not overwrite the new position.
        if (pendingSetScrollX != -1) {
            if (ViewUtils.isLaidOut(this)) {
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                scrollTo(pendingSetScrollX, pendingSetScrollY);
                pendingSetScrollX = -1;
                pendingSetScrollY = -1;
                return true;
            }
        }
        return false;
    }


    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // The page size is the view's own laid-out size.
        int pageWidth = r - l;
        int pageHeight = b - t;

        boolean screenSizeChanged = this.pageWidth != pageWidth || this.pageHeight != pageHeight;

        if (screenSizeChanged) {

            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            // Page counts are only recalculated for a positive size, which avoids dividing by
            // zero. The content offset returns to the first page.
            if (pagingMode && this.pageWidth > 0 && this.pageHeight > 0) {
                pageCountX = contents.getScaledWidth() / this.pageWidth - 1;
                pageCountY = contents.getScaledHeight() / this.pageHeight - 1;
                contents.offsetX = 0;
                contents.offsetY = 0;
            }
        }

        // FrameLayout positions the child only when standalone or when a separate layout is set;
        // inside a flex container without one, this step is skipped.
        if (parentLayout == null || layout != null) {
            super.onLayout(changed, l, t, r, b);
        }
        // Layout is finished, so focus requests may scroll immediately from now on, and a focus
        // request held during layout is applied now.
        isLayoutDirty = false;
        if (pendingFocusView != null && isDescendantOf(pendingFocusView, this)) {
            scrollToChild(pendingFocusView);
        }
        pendingFocusView = null;

        // When no pending position was applied, re-scrolling to the current position clamps it
        // against the child's possibly new size.
        if (!isScrolling()) {
            scrollTo(getScrollX(), getScrollY());
        }


        // Reached with a pending value only if isScrolling above did not apply it. The page index
        // rounds to the nearest page: with 1080 px pages, a pending X of 1700 gives (1700 + 540) /
        // 1080 = 2.
        if (pendingSetScrollX != -1 && pageWidth > 0)
            currentPageX = (pendingSetScrollX + (pageWidth / 2)) / pageWidth;
        if (pendingSetScrollY != -1 && pageHeight > 0)
            currentPageY = (pendingSetScrollY + (pageHeight / 2)) / pageHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Standalone or with a separate layout, FrameLayout measures first and fillViewport may
        // then stretch the child. Otherwise the given specs are taken directly as the measured
        // size.
        if (parentLayout == null || layout != null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (fillViewport) {
                final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
                final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
                // Stretching only makes sense along a bounded axis; if both axes are UNSPECIFIED
                // there is no viewport size to fill.
                if (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED) {
                    if (getChildCount() > 0) {
                        final View child = getChildAt(0);

                        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();

                        int parentWidthMeasureSpec;
                        int parentHeightMeasureSpec;

                        // Apps targeting API 23 or later also subtract the child's margins from
                        // the space to fill, matching the platform scroll views.
                        final boolean isTarget23 = getContext().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M;

                        final int horizontalPadding;
                        final int verticalPadding;
                        if (isTarget23) {
                            horizontalPadding = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin;
                            verticalPadding = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin;
                        } else {
                            horizontalPadding = getPaddingLeft() + getPaddingRight();
                            verticalPadding = getPaddingTop() + getPaddingBottom();
                        }

                        boolean doMeasure = false;

                        if (widthMode != MeasureSpec.UNSPECIFIED) {
                            int width = getMeasuredWidth() - horizontalPadding;

                            // A child narrower than the viewport is re-measured EXACTLY to fill
                            // it. For example, a 1080 px view minus 40 px padding and a 600 px
                            // child gives an exact width of 1040.
                            if (child.getMeasuredWidth() < width) {
                                parentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
                                        MeasureSpec.EXACTLY);
                                doMeasure = true;
                            } else {
                                parentWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                                        horizontalPadding, lp.width);
                            }
                        } else {
                            parentWidthMeasureSpec = getChildMeasureSpec(widthMeasureSpec,
                                    horizontalPadding, lp.width);
                        }

                        if (heightMode != MeasureSpec.UNSPECIFIED) {
                            int height = getMeasuredHeight() - verticalPadding;

                            if (child.getMeasuredHeight() < height) {
                                parentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
                                        MeasureSpec.EXACTLY);
                                doMeasure = true;
                            } else {
                                parentHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                                        verticalPadding, lp.height);
                            }
                        } else {
                            parentHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                                    verticalPadding, lp.height);
                        }

                        // The child is measured a second time only when at least one axis needed
                        // stretching.
                        if (doMeasure) {
                            child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
                        }
                    }
                }
            }
        } else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Return true if child is a descendant of parent, (or equal to the parent).
     */
    public final boolean isDescendantOf(View child, View parent) {
        // Walks up the parent chain. It stops with false when it reaches a parent that is not a
        // ViewGroup, such as the window root.
        if (child == parent) {
            return true;
        }

        final ViewParent p = child.getParent();

        return (p instanceof ViewGroup) && isDescendantOf((View) p, parent);
    }

    /**
     * Fling the scroll view
     *
     * @param velocityX The initial velocity in the X direction.
     * @param velocityY The initial velocity in the Y direction. Positive
     *                  numbers mean that the finger/cursor is moving down the screen,
     *                  which means we want to scroll towards the top.
     */
    public final void fling(int velocityX, int velocityY) {
        // An axis can fling unless it sits at a bound and the velocity pushes further into that
        // bound. For example, scrollX 0 with velocityX -500 cannot fling on X, while velocityX 500
        // can.
        final int scrollX = getScrollX();
        final int scrollY = getScrollY();

        final boolean canFlingX = (scrollX > 0 || velocityX > 0) && (scrollX < getHorizontalScrollRange() || velocityX < 0);
        final boolean canFlingY = (scrollY > 0 || velocityY > 0) && (scrollY < getVerticalScrollRange() || velocityY < 0);

        // A nested scrolling parent gets the first chance to take the fling; this view flings only
        // if it does not. Below Lollipop, without NestedScrollingChild, the check is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? !ViewUtils.Nested.dispatchNestedPreFling(this, velocityX, velocityY)
                : (Object) this instanceof NestedScrollingChild ? !((NestedScrollingChild) (Object) this).dispatchNestedPreFling(velocityX, velocityY) : true) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Tells the parent whether this view will consume the fling, so the parent can
                // fling as well when it will not.
                ViewUtils.Nested.dispatchNestedFling(this, velocityX, velocityY, canFlingX || canFlingY);
            } else if ((Object) this instanceof NestedScrollingChild) {
                ((NestedScrollingChild) (Object) this).dispatchNestedFling(velocityX, velocityY, canFlingX || canFlingY);
            }


            if (canFlingX || canFlingY) {
                if (getChildCount() > 0) {
                    int height = getHeight() - getPaddingBottom() - getPaddingTop();
                    int bottom = getChildAt(0).getHeight();
                    int width = getWidth() - getPaddingRight() - getPaddingLeft();
                    int right = getChildAt(0).getWidth();
                    // The fling is bounded to 0 through the child's size minus the padded viewport
                    // on each axis, so it never leaves the content.
                    scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, right - width, 0, bottom - height);
                    ViewUtils.Animation.postInvalidateOnAnimation(this);
                }
            }
        }

    }

    /**
     * Ends the drag, frees the velocity tracker and lets any glows fade back.
     */
    public final void releaseEdges() {
        beingDragged = false;
        recycleVelocityTracker();

        if (topEdge != null) {
            leftEdge.onRelease();
            rightEdge.onRelease();
            topEdge.onRelease();
            bottomEdge.onRelease();
        }
    }


    @Override
    public final void requestLayout() {
        // Marks layout as pending, so requestChildFocus defers scrolling to a newly focused child
        // until onLayout.
        isLayoutDirty = true;
        super.requestLayout();
    }

    @Override
    public final boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse-wheel and rotary input scroll only when no touch drag is active.
        if (event.getAction() == MotionEvent.ACTION_SCROLL && !beingDragged) {
            final float hscroll;
            final float vscroll;
            // Pointer devices report separate horizontal and vertical axes; a rotary encoder
            // reports one value, which drives both axes.
            if (CommandUtils.hasSourceFlag(event, InputDevice.SOURCE_CLASS_POINTER)) {
                hscroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                vscroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
            } else if (CommandUtils.hasSourceFlag(event, InputDevice.SOURCE_ROTARY_ENCODER)) {
                hscroll = event.getAxisValue(MotionEvent.AXIS_SCROLL);
                vscroll = hscroll;
            } else {
                hscroll = 0;
                vscroll = 0;
            }

            int deltaX = Math.round(hscroll * horizontalScrollFactor);
            int deltaY = Math.round(vscroll * verticalScrollFactor);
            final int oldScrollX = getScrollX();
            final int oldScrollY = getScrollY();
            int newScrollX = oldScrollX;
            int newScrollY = oldScrollY;
            if (deltaX != 0) {
                int range = getHorizontalScrollRange();
                newScrollX = oldScrollX + deltaX;
                if (newScrollX < 0) {
                    newScrollX = 0;
                } else if (newScrollX > range) {
                    newScrollX = range;
                }
            }
            if (deltaY != 0) {
                int range = getVerticalScrollRange();
                // Vertical wheel values are subtracted, so a positive (upward) value reduces
                // scrollY. For example, 1.0 with a factor of 64 scrolls up by 64 px, clamped at
                // the top.
                newScrollY = oldScrollY - deltaY;
                if (newScrollY < 0) {
                    newScrollY = 0;
                } else if (newScrollY > range) {
                    newScrollY = range;
                }
            }

            if (newScrollX != oldScrollX || newScrollY != oldScrollY) {
                // super.scrollTo skips the override, so the contents offset is not updated here.
                // The position was already clamped above.
                super.scrollTo(newScrollX, newScrollY);
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public final void setScrolling(boolean enabled) {
        // The paging detector is built once and reused; disabling drops it, so
        // onInterceptTouchEvent stops feeding it.
        if (enabled) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getContext(), new PagingFlingListener());
            }
        } else {
            gestureDetector = null;
        }
    }

    /**
     * Bottom fade strength grows with how much content lies below the visible bottom. For example,
     * a 30 px fade length and 12 px of hidden content give 0.4; 30 px or more gives 1.0.
     */
    @Override
    public float getBottomFadingEdgeStrength() {
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getVerticalFadingEdgeLength();
        final int bottomEdge = getHeight() - getPaddingBottom();
        final int span = getChildAt(0).getBottom() - getScrollY() - bottomEdge;
        if (span < length) {
            return span / (float) length;
        }

        return 1.0f;
    }

    @Override
    public float getTopFadingEdgeStrength() {
        // Top fade strength is scrollY over the fade length, so at the very top it is 0.
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getVerticalFadingEdgeLength();
        final int span = getScrollY();
        if (span < length) {
            return span / (float) length;
        }

        return 1.0f;
    }

    @Override
    public float getLeftFadingEdgeStrength() {
        // Left fade strength is scrollX over the fade length, reaching full strength once scrolled
        // at least one fade length.
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getHorizontalFadingEdgeLength();
        final int span = getScrollX();
        if (span < length) {
            return span / (float) length;
        }

        return 1.0f;
    }

    /**
     * <p>Return the strength of the right edge of the scrolling frame in
     * the range 0.0 - 1.0 where 1.0 indicates the edge is fully opaque.</p>
     *
     * @return a value between 0.0 (not visible) and 1.0 (fully visible) indicating
     * the level of the edge to show in the scrolling frame.
     */
    @Override
    public float getRightFadingEdgeStrength() {
        // Right fade strength is the content hidden past the padded right edge divided by the fade
        // length, capped at 1.0.
        if (getChildCount() == 0) {
            return 0.0f;
        }

        final int length = getHorizontalFadingEdgeLength();
        final int rightEdge = getWidth() - getPaddingRight();
        final int span = getChildAt(0).getRight() - getScrollX() - rightEdge;
        if (span < length) {
            return span / (float) length;
        }

        return 1.0f;
    }


    /**
     * Fired when the content is being scrolled (position)
     */
    @Override
    public final void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        // Listener work happens only when a listener exists and the position really changed.
        super.onScrollChanged(left, top, oldLeft, oldTop);
        if (scrollChangedListener != null) {
            if ((left != oldLeft) || (top != oldTop)) {
                if (beingDragged) {
                    scrollChangedListener.onPageChanged(this, top);
                }

                // Always do scroll check
                pendingScrollX = left;
                // Removing before posting debounces the runnable, so it runs once, 33 ms after the
                // last change in a burst of scrolls.
                pendingScrollY = top;
                removeCallbacks(scrollChangedRunnable);
                postDelayed(scrollChangedRunnable, 33L);
            }
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // A focused child that was visible at the old size is scrolled back into view at the new
        // size.
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        View newFocused = findFocus();
        if (newFocused != null && this != newFocused && isViewVisible(newFocused, oldWidth, oldHeight)) {
            // Keep the focused view on screen after the size change
            newFocused.getDrawingRect(tempRect);
            // getVisibleRect turns the child's rectangle into the scroll delta stored in its left
            // and top.
            offsetDescendantRectToMyCoords(newFocused, tempRect);
            getVisibleRect(tempRect);


            scrollByMaybeSmooth(tempRect.left, tempRect.top);
        }
    }

    /**
     * Whether any part of the view lies within the given area at the current scroll position.
     */
    public final boolean isViewVisible(View focused, int width, int height) {
        // Width and height are passed in so callers can test against an old size. The bounds are
        // inclusive, so a view that only touches the edge counts as visible. tempRect is
        // overwritten.
        focused.getDrawingRect(tempRect);
        offsetDescendantRectToMyCoords(focused, tempRect);

        return tempRect.right >= getScrollX()
                && tempRect.left <= (getScrollX() + width)
                && tempRect.bottom >= getScrollY()
                && tempRect.top <= (getScrollY() + height);
    }

    @Override
    public final void requestChildFocus(View child, View focused) {
        // On API 25 and later, a focused view can opt out of being revealed through its
        // reveal-on-focus hint. During pending layout its bounds may be stale, so scrolling waits
        // for onLayout.
        if (focused != null && (Build.VERSION.SDK_INT < 25 || focused.getRevealOnFocusHint())) {
            if (!isLayoutDirty) {
                scrollToChild(focused);
            } else {
                // The child may not be laid out yet, we can't compute the scroll yet
                pendingFocusView = focused;
            }
        }
        super.requestChildFocus(child, focused);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // The tracker is created lazily because releaseEdges and
        // requestDisallowInterceptTouchEvent recycle it.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // A copy is fed to the velocity tracker, shifted by the nested-scroll offsets, so the
        // original event stays untouched. The copy is recycled at the end.
        final MotionEvent trackedEvent = MotionEvent.obtain(event);

        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            lastTouchOffsetX = 0;
            lastTouchOffsetY = 0;
        }
        trackedEvent.offsetLocation(lastTouchOffsetX, lastTouchOffsetY);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // With no child, the touch-down is not consumed, and the rest of the gesture is
                // not delivered here.
                if (getChildCount() == 0) {
                    return false;
                }
                // A touch-down during a fling catches it and starts a drag at once, so the parent
                // is told not to intercept.
                beingDragged = !scroller.isFinished();
                if (beingDragged) {
                    final ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                // Remember where the current motion on screen started
                lastTouchX = (int) event.getX();
                // The starting point for the move deltas, read from the first pointer.
                lastTouchY = (int) event.getY();
                activePointerId = event.getPointerId(0);
                ViewUtils.startNestedScroll(this);

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // An active pointer missing from the event is logged and the move is ignored.
                final int pointerIndex = event.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    Log.e("DualAxisScrollView",
                            new StringBuilder("Invalid pointerId=").append(activePointerId)
                                    .append(" in onTouchEvent").toString());
                    break;
                }
                final int scrollX = getScrollX();
                final int scrollY = getScrollY();
                final int horizontalRange = getHorizontalScrollRange();
                final int verticalRange = getVerticalScrollRange();
                final int x = (int) event.getX(pointerIndex);
                // Deltas are previous minus current, so a finger moving left gives a positive
                // deltaX, which scrolls the content right.
                int deltaX = lastTouchX - x;
                final int y = (int) event.getY(pointerIndex);
                int deltaY = lastTouchY - y;
                final int newScrollX = scrollX + deltaX;
                final int newScrollY = scrollY + deltaY;
                final ViewParent parent = getParent();
                // A nested parent may consume part of the move first; only the rest scrolls this
                // view, and the parent's own movement is recorded so later events can be corrected
                // for it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                        ? ViewUtils.Nested.dispatchNestedPreScroll(this, deltaX, deltaY, scrollConsumed, scrollOffset)
                        : (Object) this instanceof NestedScrollingChild
                        ? ((NestedScrollingChild) (Object) this).dispatchNestedPreScroll(deltaX, deltaY, scrollConsumed, scrollOffset)
                        : false) {
                    deltaX -= scrollConsumed[0];
                    deltaY -= scrollConsumed[1];
                    trackedEvent.offsetLocation(scrollOffset[0], scrollOffset[1]);
                    lastTouchOffsetX += scrollOffset[0];
                    lastTouchOffsetY += scrollOffset[1];
                }
                if (!beingDragged) {
                    horizontalDragging = false;
                    verticalDragging = false;
                    // Each axis starts dragging on its own once it passes the slop, and the slop
                    // is subtracted so the content does not jump. For example, a 40 px move with a
                    // 16 px slop scrolls 24 px.
                    if (horizontalRange > 0 && Math.abs(deltaX) > touchSlop) {
                        horizontalDragging = true;
                        if (deltaX > 0) {
                            deltaX -= touchSlop;
                        } else {
                            deltaX += touchSlop;
                        }
                    }
                    if (verticalRange > 0 && Math.abs(deltaY) > touchSlop) {
                        verticalDragging = true;
                        if (deltaY > 0) {
                            deltaY -= touchSlop;
                        } else {
                            deltaY += touchSlop;
                        }
                    }
                    if (horizontalDragging || verticalDragging) {
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        beingDragged = true;
                        // The second axis starts with a slightly lower threshold
                        if (!horizontalDragging) {
                            // Once one axis is dragging, the other needs only 80% of the slop to
                            // join. With a slop of 16, a 20 px move passes the 12.8 threshold and
                            // scrolls 4 px. An axis that does not join has its delta zeroed.
                            if (horizontalRange > 0 && Math.abs(deltaX) > touchSlop * 0.8F) {
                                horizontalDragging = true;
                                if (deltaX > 0) {
                                    deltaX -= touchSlop;
                                } else {
                                    deltaX += touchSlop;
                                }
                            } else {
                                // The horizontal axis did not join, so none of this move is
                                // applied horizontally.
                                deltaX = 0;
                            }
                        } else if (!verticalDragging) {
                            if (verticalRange > 0 && Math.abs(deltaY) > touchSlop * 0.8F) {
                                verticalDragging = true;
                                if (deltaY > 0) {
                                    deltaY -= touchSlop;
                                } else {
                                    deltaY += touchSlop;
                                }
                            } else {
                                // The vertical axis did not join, so none of this move is applied
                                // vertically.
                                deltaY = 0;
                            }
                        }
                    }
                } else if (parent != null) {
                    // During a drag, the parent may intercept again once the new position leaves
                    // the range on a dragging axis. If both axes drag, the vertical result is
                    // applied last and wins.
                    if (horizontalDragging) {
                        parent.requestDisallowInterceptTouchEvent(newScrollX >= 0 && newScrollX <= horizontalRange);
                    }
                    if (verticalDragging) {
                        parent.requestDisallowInterceptTouchEvent(newScrollY >= 0 && newScrollY <= verticalRange);
                    }
                }
                // Only dragging axes update their last touch point, and a non-dragging axis has
                // its delta zeroed, so that axis stays still for the rest of the gesture.
                if (beingDragged) {
                    if (horizontalDragging) {
                        lastTouchX = x;
                    } else {
                        deltaX = 0;
                    }
                    if (verticalDragging) {
                        lastTouchY = y;
                    } else {
                        deltaY = 0;
                    }
                    final int overscrollMode = getOverScrollMode();
                    final boolean canOverscrollX = overscrollMode == View.OVER_SCROLL_ALWAYS ||
                            (overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && horizontalRange > 0);
                    final boolean canOverscrollY = overscrollMode == View.OVER_SCROLL_ALWAYS ||
                            (overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && verticalRange > 0);
                    // The platform overScrollBy returns true when it clamped the position at the
                    // overscroll limit. Clearing the tracker then keeps a release at the edge from
                    // starting a fling.
                    if (super.overScrollBy(deltaX, deltaY, scrollX, scrollY, horizontalRange, verticalRange,
                            overscrollDistance, overscrollDistance, true)) {
                        velocityTracker.clear();
                    }
                    // The movement this view actually made; the unused part of the delta is
                    // offered to the nested parent.
                    final int scrolledDeltaX = getScrollX() - scrollX;
                    final int scrolledDeltaY = getScrollY() - scrollY;
                    if (ViewUtils.dispatchNestedScroll(this, scrolledDeltaX, scrolledDeltaY,
                            deltaX - scrolledDeltaX, deltaY - scrolledDeltaY, scrollOffset)) {
                        // When the parent moved, the last touch point and the tracked event are
                        // shifted, so the parent's movement is not read as finger motion.
                        lastTouchX -= scrollOffset[0];
                        lastTouchY -= scrollOffset[1];
                        trackedEvent.offsetLocation(scrollOffset[0], scrollOffset[1]);
                        lastTouchOffsetX += scrollOffset[0];
                        lastTouchOffsetY += scrollOffset[1];
                    } else {
                        final int width = getWidth();
                        final int height = getHeight();
                        // Edge glows are pulled only when the parent did not take the leftover
                        // scroll, and only on axes allowed to overscroll. Pulling one edge
                        // releases the opposite edge.
                        if (canOverscrollX) {
                            if (newScrollX < 0) {
                                // The pull is the delta as a fraction of the view's width. The
                                // position uses 1 - y/height because the left glow is drawn
                                // rotated 270°.
                                EdgeEffectCompat.onPull(leftEdge, (float) deltaX / width,
                                        1.0F - event.getY(pointerIndex) / height);
                                if (!rightEdge.isFinished()) {
                                    rightEdge.onRelease();
                                }
                            } else if (newScrollX > horizontalRange) {
                                EdgeEffectCompat.onPull(rightEdge, (float) deltaX / width,
                                        event.getY(pointerIndex) / height);
                                if (!leftEdge.isFinished()) {
                                    leftEdge.onRelease();
                                }
                            }
                        }
                        if (canOverscrollY) {
                            if (newScrollY < 0) {
                                EdgeEffectCompat.onPull(topEdge, (float) deltaY / height,
                                        1.0F - event.getX(pointerIndex) / width);
                                if (!bottomEdge.isFinished()) {
                                    bottomEdge.onRelease();
                                }
                            } else if (newScrollY > verticalRange) {
                                EdgeEffectCompat.onPull(bottomEdge, (float) deltaY / height,
                                        event.getX(pointerIndex) / width);
                                if (!topEdge.isFinished()) {
                                    topEdge.onRelease();
                                }
                            }
                        }
                        // A redraw is needed while any pulled glow on an overscrolling axis still
                        // animates.
                        if (topEdge != null && (canOverscrollX && (!leftEdge.isFinished() || !rightEdge.isFinished())
                                || canOverscrollY && (!topEdge.isFinished() || !bottomEdge.isFinished()))) {
                            ViewUtils.Animation.postInvalidateOnAnimation(this);
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (beingDragged) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is measured in pixels per second, capped at the maximum fling
                    // speed. An axis that was not dragging gets zero, so the fling follows the
                    // same axis lock as the drag.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    final int initialVelocityX = horizontalDragging ? (int) velocityTracker.getXVelocity(activePointerId) : 0;
                    final int initialVelocityY = verticalDragging ? (int) velocityTracker.getYVelocity(activePointerId) : 0;

                    if (getChildCount() > 0) {
                        if ((Math.abs(initialVelocityX) > minFlingVelocity) || (Math.abs(initialVelocityY) > minFlingVelocity)) {
                            // Negated because a finger moving right (positive velocity) must
                            // scroll the content left. Below the fling threshold the position
                            // springs back into range instead.
                            fling(-initialVelocityX, -initialVelocityY);
                        } else {
                            if (scroller.springBack(getScrollX(), getScrollY(), 0, getHorizontalScrollRange(), 0, getVerticalScrollRange())) {
                                ViewUtils.Animation.postInvalidateOnAnimation(this);
                            }
                        }
                    }
                    // releaseEdges clears beingDragged, so falling through to the cancel case does
                    // not spring back a second time.
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    releaseEdges();
                }
                // fall through
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancelled drag springs back into range and leaves no active pointer.
                if (beingDragged && getChildCount() > 0) {
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, getHorizontalScrollRange(), 0, getVerticalScrollRange())) {
                        ViewUtils.Animation.postInvalidateOnAnimation(this);
                    }
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    releaseEdges();
                }
                break;
            }
            // A newly pressed finger becomes the active pointer, and the deltas continue from its
            // position.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                lastTouchX = (int) event.getX(index);
                lastTouchY = (int) event.getY(index);
                activePointerId = event.getPointerId(index);
                break;
            }
            // After a possible switch to another finger, the last touch point is read from the
            // pointer now active, so the next move does not jump.
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(event);
                lastTouchX = (int) event.getX(event.findPointerIndex(activePointerId));
                lastTouchY = (int) event.getY(event.findPointerIndex(activePointerId));
                break;
            }
        }

        // The tracker may already have been recycled by releaseEdges during this event; in that
        // case the event is not recorded.
        if (velocityTracker != null) {
            velocityTracker.addMovement(trackedEvent);
        }
        trackedEvent.recycle();
        // Every touch is reported as consumed, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        /*
         * This method JUST determines whether we want to intercept the motion.
         * If we return true, onMotionEvent will be called and we do the actual
         * scrolling there.
         */

        /*
         * Shortcut the most recurring case: the user is in the dragging
         * state and he is moving his finger.  We want to intercept this
         * motion.
         */
        final int action = event.getAction();
        boolean intercept = true;
        // A move during an active drag is intercepted without further checks. The same holds when
        // FrameLayout's own intercept says yes; only otherwise does the switch below decide.
        if ((action != MotionEvent.ACTION_MOVE || !beingDragged) && !super.onInterceptTouchEvent(event)) {

            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE: {
                    /*
                     * beingDragged == false, otherwise the shortcut would have caught it. Check
                     * whether the user has moved far enough from his original down touch.
                     */
                    horizontalDragging = false;
                    // The axis locks are chosen again from this move alone.
                    verticalDragging = false;
                    final int activePointerId = this.activePointerId;
                    // No valid pointer means the touch-down was outside the content, so no drag
                    // can start from it.
                    if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
                        // If we don't have a valid id, the touch down wasn't on
                        // content.
                        break;
                    }

                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) {
                        Log.e("DualAxisScrollView", "Invalid pointerId=" + activePointerId + " in onInterceptTouchEvent");
                        break;
                    }

                    final int horizontalScrolling = getHorizontalScrollRange();
                    final int verticalScrolling = getVerticalScrollRange();
                    final int x = (int) event.getX(pointerIndex);
                    // The distance is measured from the touch-down point, or from the last point
                    // where an axis started dragging. An axis with nothing to scroll never starts
                    // a drag.
                    final int xDiff = Math.abs(x - lastTouchX);
                    if (horizontalScrolling > 0 && xDiff > touchSlop) {
                        horizontalDragging = true;
                        lastTouchX = x;
                        // The offset is reset because onTouchEvent will continue the gesture from
                        // this point.
                        lastTouchOffsetX = 0;
                    }
                    final int y = (int) event.getY(pointerIndex);
                    final int yDiff = Math.abs(y - lastTouchY);
                    if (verticalScrolling > 0
                            && yDiff > touchSlop) {
                        verticalDragging = true;
                        lastTouchY = y;
                        lastTouchOffsetY = 0;
                    }
                    if (horizontalDragging || verticalDragging) {
                        if (velocityTracker == null) {
                            velocityTracker = VelocityTracker.obtain();
                        }
                        // This move is recorded so the fling velocity includes the part of the
                        // gesture that happened before interception.
                        velocityTracker.addMovement(event);
                        final ViewParent parent = getParent();
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        beingDragged = true;

                        // The second axis starts with a slightly lower threshold
                        if (horizontalDragging) {
                            // As in onTouchEvent, the second axis joins at 80% of the slop.
                            if (!verticalDragging && verticalScrolling > 0 && yDiff > touchSlop * 0.8F) {
                                verticalDragging = true;
                                lastTouchY = y;
                                lastTouchOffsetY = 0;
                            }
                        } else {
                            if (horizontalScrolling > 0 && xDiff > touchSlop * 0.8F) {
                                horizontalDragging = true;
                                lastTouchX = x;
                                lastTouchOffsetX = 0;
                            }
                        }

                    }
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    // Coordinates are relative to this view. The child's bounds are shifted by the
                    // current scroll before the hit test.
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();


                    boolean touchInScroller = false;
                    if (getChildCount() > 0) {
                        final int scrollX = getScrollX();
                        final int scrollY = getScrollY();
                        View child = getChildAt(0);

                        touchInScroller = y >= child.getTop() - scrollY
                                && y < child.getBottom() - scrollY
                                && x >= child.getLeft() - scrollX
                                && x < child.getRight() - scrollX;
                    }


                    // A touch outside the content never starts a drag, and any tracker is freed.
                    if (!touchInScroller) {
                        beingDragged = false;
                        recycleVelocityTracker();
                        break;
                    }

                    lastTouchX = x;
                    lastTouchY = y;
                    activePointerId = event.getPointerId(0);

                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(event);
                    /*
                     * If being flinged and user touches the screen, initiate drag;
                     * otherwise don't.  scroller.isFinished should be false when
                     * being flinged. We need to call computeScrollOffset() first so that
                     * isFinished() is correct.
                     */
                    scroller.computeScrollOffset();
                    beingDragged = !scroller.isFinished();
                    ViewUtils.startNestedScroll(this);

                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    beingDragged = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    // Lifting or cancelling without a drag still settles any overscroll back into
                    // range and ends the nested scroll.
                    if (scroller.springBack(getScrollX(), getScrollY(), 0, getHorizontalScrollRange(), 0, getVerticalScrollRange())) {
                        ViewUtils.Animation.postInvalidateOnAnimation(this);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ViewUtils.Nested.stopNestedScroll(this);
                    } else if ((Object) this instanceof NestedScrollingChild) {
                        ((NestedScrollingChild) (Object) this).stopNestedScroll();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    handlePointerUp(event);
                    break;

                default:
                    break;
            }
            // The result follows the drag state decided above.
            intercept = beingDragged;
        }
        // The paging detector sees every event while the long-press flag is set. A recognised page
        // fling also forces interception.
        if (ReflectiveGestureDetector.sLongPressHandled) {
            final GestureDetector gestureDetector = this.gestureDetector;
            if (gestureDetector != null) {
                intercept |= gestureDetector.onTouchEvent(event);
            }
        }
        return intercept;
    }

    /**
     * The pointer index is decoded from the action bits. When the active finger lifts, another
     * finger takes over: index 1 if index 0 lifted, otherwise index 0. For example, if index 2
     * lifts, index 0 takes over.
     */
    public final void handlePointerUp(MotionEvent event) {
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        if (event.getPointerId(pointerIndex) == activePointerId) {
            // The active pointer went up, continue with the other one
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = (int) event.getX(newPointerIndex);
            lastTouchY = (int) event.getY(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
            // Old samples belong to the lifted finger, so the tracker is cleared to keep the next
            // fling from using a mixed velocity.
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    /**
     * Safe to call repeatedly; after the first call the tracker is null.
     */
    public final void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * The velocity samples are dropped once a child claims the gesture.
     */
    @Override
    public final void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // A child takes over the touch stream, so the velocity data is no longer ours
        if (disallowIntercept) {
            recycleVelocityTracker();
        }

        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    /**
     * Scrolls the given area into view and moves focus to the best focusable inside it.
     *
     * @param horizontalDirection FOCUS_LEFT, FOCUS_RIGHT or 0
     * @param verticalDirection   FOCUS_UP, FOCUS_DOWN or 0
     * @return true if the view scrolled
     */
    public final boolean scrollAndFocusBest(int horizontalDirection, int left, int right, int verticalDirection,
                                            int top, int bottom) {
        // Picks the focusable that best overlaps the target area and scrolls the area into view. A
        // focusable lying fully inside the area beats a partial one; among equals, the one further
        // along in the given direction wins, and a direction of 0 counts as right or down.
        final int width = getWidth();
        final int scrollLeft = getScrollX();
        final int scrollRight = scrollLeft + width;
        final boolean leftward = horizontalDirection == View.FOCUS_LEFT;
        final int height = getHeight();
        final int scrollTop = getScrollY();
        final int scrollBottom = scrollTop + height;
        final boolean upward = verticalDirection == View.FOCUS_UP;
        final List<View> focusables = getFocusables(View.FOCUS_FORWARD);
        View best = null;
        boolean bestFullyInside = false;
        for (int i = 0, size = focusables.size(); i < size; i++) {
            final View next = focusables.get(i);
            final int nextTop = next.getTop();
            final int nextBottom = next.getBottom();
            final int nextLeft = next.getLeft();
            final int nextRight = next.getRight();
            // The overlap and containment tests use strict inequalities, so a focusable that only
            // touches the area's border neither overlaps nor lies inside.
            if (top < nextBottom && nextTop < bottom && left < nextRight && nextLeft < right) {
                final boolean fullyInside = top < nextTop && nextBottom < bottom && left < nextLeft && nextRight < right;
                if (best == null) {
                    best = next;
                    bestFullyInside = fullyInside;
                } else {
                    final boolean betterVertical = (upward && nextTop < best.getTop())
                            || (!upward && nextBottom > best.getBottom());
                    final boolean betterHorizontal = (leftward && nextLeft < best.getLeft())
                            || (!leftward && nextRight > best.getRight());
                    if (bestFullyInside) {
                        // Only a fully contained view that is further along can replace it
                        if (fullyInside && betterVertical && betterHorizontal) {
                            best = next;
                        }
                    } else {
                        // A fully contained view always wins over a partially contained one
                        if (fullyInside) {
                            best = next;
                            bestFullyInside = true;
                        } else if (betterVertical && betterHorizontal) {
                            best = next;
                        }
                    }
                }
            }
        }
        // With no candidate, focus goes to the scroll view itself.
        if (best == null) {
            best = this;
        }
        final boolean handled;
        final int scrollX;
        final int scrollY;
        // No scroll is needed when the whole area is already visible.
        if (left >= scrollLeft && right <= scrollRight && top >= scrollTop && bottom <= scrollBottom) {
            handled = false;
            scrollX = 0;
            scrollY = 0;
        } else {
            // The delta aligns the area's leading edge with the viewport. For example, moving down
            // with scrollTop 0, height 800 and an area of 800 to 1600 gives 1600 - 800 = 800.
            scrollY = upward ? top - scrollTop : bottom - scrollBottom;
            scrollX = leftward ? left - scrollLeft : right - scrollRight;

            scrollByMaybeSmooth(scrollX, scrollY);
            handled = true;
        }
        // Focus is requested in the one given direction. When both directions are given, the
        // horizontal one is used if the horizontal scroll is smaller in magnitude.
        if (best != findFocus()) {
            if (verticalDirection == 0) {
                best.requestFocus(horizontalDirection);
            } else if (horizontalDirection == 0) {
                best.requestFocus(verticalDirection);
            } else if (Math.abs(scrollX) < Math.abs(scrollY)) {
                best.requestFocus(horizontalDirection);
            } else {
                best.requestFocus(verticalDirection);
            }
        }
        return handled;
    }

    /**
     * <p>Handle scrolling by one page in response to a space key press.</p>
     *
     * @param direction The direction to scroll
     * @return True if we scrolled, false otherwise
     */
    public final boolean scrollToPageFocus(int direction) {
        // Right targets the next viewport-wide area, pulled back so it ends at the child's right
        // edge. For example, scrollX 0, width 1080 and a child right edge of 1500 give an area of
        // 420 to 1500. Left never goes below 0.
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            final int width = getWidth();
            tempRect.top = 0;
            tempRect.bottom = 0;
            if (direction == View.FOCUS_RIGHT) {
                tempRect.left = getScrollX() + width;
                if (getChildCount() > 0) {
                    final View view = getChildAt(0);
                    if (tempRect.left + width > view.getRight()) {
                        tempRect.left = view.getRight() - width;
                    }
                }
            } else {
                tempRect.left = getScrollX() - width;
                if (tempRect.left < 0) {
                    tempRect.left = 0;
                }
            }
            tempRect.right = tempRect.left + width;
            return scrollAndFocusBest(direction, tempRect.left, tempRect.right, 0, tempRect.top, tempRect.bottom);
        } else if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
            final int height = getHeight();
            tempRect.left = 0;
            tempRect.right = 0;
            // Down uses the last child, which is the only child given the single-child rule, and
            // stops the area at its bottom edge. Up is floored at 0.
            if (direction == View.FOCUS_DOWN) {
                tempRect.top = getScrollY() + height;
                final int count = getChildCount();
                if (count > 0) {
                    final View view = getChildAt(count - 1);
                    if (tempRect.top + height > view.getBottom()) {
                        tempRect.top = view.getBottom() - height;
                    }
                }
            } else {
                tempRect.top = getScrollY() - height;
                if (tempRect.top < 0) {
                    tempRect.top = 0;
                }
            }
            tempRect.bottom = tempRect.top + height;
            return scrollAndFocusBest(0, tempRect.left, tempRect.right, direction, tempRect.top, tempRect.bottom);
        }
        // Any other direction passes tempRect as it stands, with both directions 0.
        return scrollAndFocusBest(0, tempRect.left, tempRect.right, 0, tempRect.top, tempRect.bottom);
    }

    /**
     * <p>Handle scrolling to the start or end of the content.</p>
     *
     * @param direction The direction to scroll
     * @return True if we scrolled, false otherwise
     */
    public final boolean scrollToBoundFocus(int direction) {
        // Left selects the first viewport-wide area from 0; right selects the area ending at the
        // child's right edge plus padding. For example, a right edge of 3000, no padding and width
        // 1080 give 1920 to 3000.
        if (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT) {
            final int width = getWidth();
            tempRect.left = 0;
            tempRect.right = width;
            tempRect.top = 0;
            tempRect.bottom = 0;
            if (direction == View.FOCUS_RIGHT) {
                final int count = getChildCount();
                if (count > 0) {
                    final View view = getChildAt(count - 1);
                    tempRect.right = view.getRight() + getPaddingRight();
                    tempRect.left = tempRect.right - width;
                }
            }
            return scrollAndFocusBest(direction, tempRect.left, tempRect.right, 0, tempRect.top, tempRect.bottom);
        } else if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
            // Vertical works the same way: top is 0 to height, bottom ends at the child's bottom
            // plus the bottom padding.
            final int height = getHeight();
            tempRect.left = 0;
            tempRect.right = 0;
            tempRect.top = 0;
            tempRect.bottom = height;
            if (direction == View.FOCUS_DOWN) {
                final int count = getChildCount();
                if (count > 0) {
                    final View view = getChildAt(count - 1);
                    tempRect.bottom = view.getBottom() + getPaddingBottom();
                    tempRect.top = tempRect.bottom - height;
                }
            }
            return scrollAndFocusBest(0, tempRect.left, tempRect.right, direction, tempRect.top, tempRect.bottom);
        }
        return scrollAndFocusBest(0, tempRect.left, tempRect.right, 0, tempRect.top, tempRect.bottom);
    }

    /**
     * <p>Handle scrolling in response to an arrow click.</p>
     *
     * @param direction The direction corresponding to the arrow key that was
     *                  pressed
     * @return True if we consumed the event, false otherwise
     */
    public final boolean arrowKeyScroll(int direction) {

        // The scroll view's own focus counts as no focused child, so the search starts from the
        // edge of the content.
        View currentFocused = findFocus();
        if (currentFocused == this) currentFocused = null;

        View nextFocused = FocusFinder.getInstance().findNextFocus(this,
                currentFocused, direction);

        int maxJump;
        switch (direction) {
            case View.FOCUS_LEFT:
            case View.FOCUS_RIGHT:

                maxJump = getMaxScrollAmountHorizontal();

                // If a focusable lies in that direction, the view scrolls just enough to reveal it
                // (getVisibleRect turns its rectangle into a delta) and then focuses it.
                if (nextFocused != null) {
                    nextFocused.getDrawingRect(tempRect);
                    offsetDescendantRectToMyCoords(nextFocused,
                            tempRect);

                    getVisibleRect(tempRect);
                    scrollByMaybeSmooth(tempRect.left, 0);
                    nextFocused.requestFocus(direction);
                } else {

                    // Without a target, the jump is half the viewport, limited by how much content
                    // is left. For example, moving left with scrollX 200 jumps 200 rather than
                    // 540.
                    if (direction == View.FOCUS_LEFT && getScrollX() < maxJump) {

                        maxJump = getScrollX();

                    } else if (direction == View.FOCUS_RIGHT && getChildCount() > 0) {

                        // Content left to the right: the child's right edge minus the visible
                        // right edge. For example, right edge 2000, scrollX 700, width 1080 and no
                        // padding leave 220, which becomes the jump.
                        int daRight = getChildAt(0).getRight();
                        int screenRight = getScrollX() + getWidth() - getPaddingRight();
                        if (daRight - screenRight < maxJump) {
                            maxJump = daRight - screenRight;
                        }

                    }

                    // Already at that end, so the key is not consumed and can move focus
                    // elsewhere.
                    if (maxJump == 0) {
                        return false;
                    }
                    scrollByMaybeSmooth(direction == View.FOCUS_RIGHT ? maxJump : -maxJump, 0);
                }
                break;
            case View.FOCUS_DOWN:
            case View.FOCUS_UP:

                maxJump = getMaxScrollAmountVertical();

                if (nextFocused != null) {
                    nextFocused.getDrawingRect(tempRect);
                    offsetDescendantRectToMyCoords(nextFocused,
                            tempRect);

                    getVisibleRect(tempRect);
                    scrollByMaybeSmooth(0, tempRect.top);
                    nextFocused.requestFocus(direction);

                } else {
                    if (direction == View.FOCUS_UP && getScrollY() < maxJump) {

                        maxJump = getScrollY();

                    } else if (direction == View.FOCUS_DOWN && getChildCount() > 0) {

                        // Vertical remaining distance: the child's bottom minus the visible
                        // bottom, used when it is smaller than half the height.
                        int daBot = getChildAt(0).getBottom();
                        int screenBot = getScrollY() + getHeight() - getPaddingBottom();
                        if (daBot - screenBot < maxJump) {
                            maxJump = daBot - screenBot;
                        }

                    }

                    if (maxJump == 0) {
                        return false;
                    }
                    scrollByMaybeSmooth(0, direction == View.FOCUS_DOWN ? maxJump : -maxJump);
                }
                break;
        }

        // If the old focus scrolled off screen, the scroll view takes focus itself. Focusability
        // is switched to FOCUS_BEFORE_DESCENDANTS for the request so the focus lands on this view,
        // and then it is restored.
        if (currentFocused != null && currentFocused.isFocused()
                && !isViewVisible(currentFocused, getWidth(), getHeight())) {
            // previously focused item still has focus and is out of screen, move focus to the scroll view itself
            // Preserve DescendantFocusability
            final int descendantFocusability = getDescendantFocusability();
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
            requestFocus();
            setDescendantFocusability(descendantFocusability);
        }

        return true;

    }

    @Override
    public final boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Forward and backward have no geometry, so they are mapped to right then down, or to left
        // then up; the first one that finds focus wins.
        if (direction == View.FOCUS_BACKWARD) {
            return super.onRequestFocusInDescendants(View.FOCUS_LEFT, previouslyFocusedRect)
                    || super.onRequestFocusInDescendants(View.FOCUS_UP, previouslyFocusedRect);
        } else if (direction == View.FOCUS_FORWARD) {
            return super.onRequestFocusInDescendants(View.FOCUS_RIGHT, previouslyFocusedRect)
                    || super.onRequestFocusInDescendants(View.FOCUS_DOWN, previouslyFocusedRect);
        } else {
            View nextFocus;
            if (previouslyFocusedRect == null) {
                // For geometric directions, focus goes only to a view that is currently visible,
                // so entering focus never lands off screen.
                nextFocus = FocusFinder.getInstance().findNextFocus(this, null, direction);
            } else {
                nextFocus = FocusFinder.getInstance().findNextFocusFromRect(this, previouslyFocusedRect, direction);
            }

            return nextFocus != null
                    && isViewVisible(nextFocus, this.getWidth(), this.getHeight())
                    && nextFocus.requestFocus(direction, previouslyFocusedRect);
        }

    }

    @Override
    public final void computeScroll() {
        // Runs each frame while the scroller is active; computeScrollOffset returns false once it
        // has finished.
        if (scroller.computeScrollOffset()) {
            int oldX = getScrollX();
            int oldY = getScrollY();
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();

            if (oldX != x || oldY != y) {
                final int range = getHorizontalScrollRange();
                final int rangeY = getVerticalScrollRange();
                final int overscrollMode = getOverScrollMode();
                final boolean canOverscroll = overscrollMode == View.OVER_SCROLL_ALWAYS ||
                        (overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && range > 0);
                final boolean canOverscrollY = overscrollMode == View.OVER_SCROLL_ALWAYS ||
                        (overscrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS && rangeY > 0);

                // isTouchEvent is false, so the fling may pass the bounds by at most
                // overflingDistance. The listener is then told about the move.
                super.overScrollBy(x - oldX, y - oldY, oldX, oldY, range, rangeY,
                        overflingDistance, overflingDistance, false);
                onScrollChanged(getScrollX(), getScrollY(), oldX, oldY);

                if (canOverscroll) {

                    // The glow absorbs the fling's speed only on the frame where the position
                    // first crosses a bound, from inside to outside.
                    if (x < 0 && oldX >= 0) {
                        leftEdge.onAbsorb((int) scroller.getCurrVelocity());

                    } else if (x > range && oldX <= range) {
                        rightEdge.onAbsorb((int) scroller.getCurrVelocity());
                    }
                }

                if (canOverscrollY) {

                    if (y < 0 && oldY >= 0) {
                        topEdge.onAbsorb((int) scroller.getCurrVelocity());
                    } else if (y > rangeY && oldY <= rangeY) {
                        bottomEdge.onAbsorb((int) scroller.getCurrVelocity());
                    }
                }
            }

            // When awakening the scrollbars did not already schedule a redraw, one is posted so
            // the next frame runs.
            if (!awakenScrollBars()) {
                ViewUtils.Animation.postInvalidateOnAnimation(this);
            }


        }


    }

    @Override
    public final int computeVerticalScrollOffset() {
        // Negative offsets during overscroll are reported as 0.
        return Math.max(0, super.computeVerticalScrollOffset());
    }

    @Override
    public final int computeVerticalScrollRange() {
        // Scrollbar range is the content height, extended by the overscroll amount so the thumb
        // shrinks while pulled. For example, child bottom 2000 with an 800 px viewport gives a
        // limit of 1200; scrollY 1300 reports 2100, and scrollY -50 reports 2050. With no child,
        // the viewport height is reported.
        int count = getChildCount();
        int contentHeight = getHeight() - getPaddingBottom() - getPaddingTop();
        if (count == 0) {
            return contentHeight;
        }

        int scrollRange = getChildAt(0).getBottom();
        final int scrollY = getScrollY();
        final int overscrollBottom = Math.max(0, scrollRange - contentHeight);
        if (scrollY < 0) {
            scrollRange -= scrollY;
        } else if (scrollY > overscrollBottom) {
            scrollRange += scrollY - overscrollBottom;
        }

        return scrollRange;
    }

    @Override
    public final int computeHorizontalScrollOffset() {
        return Math.max(0, super.computeHorizontalScrollOffset());
    }

    @Override
    public final int computeHorizontalScrollRange() {
        // Horizontal counterpart: the child's right edge, extended by any overscroll past 0 or
        // past the scrollable width.
        final int count = getChildCount();
        int contentWidth = getWidth() - getPaddingRight() - getPaddingLeft();
        if (count == 0) {
            return contentWidth;
        }

        int scrollRange = getChildAt(0).getRight();
        final int scrollX = getScrollX();
        final int overscrollRight = Math.max(0, scrollRange - contentWidth);
        if (scrollX < 0) {
            scrollRange -= scrollX;
        } else if (scrollX > overscrollRight) {
            scrollRange += scrollX - overscrollRight;
        }

        return scrollRange;
    }

    @Override
    public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

        // During a fling the position goes through the clamping override and springs back when
        // clamped. During a drag the raw super.scrollTo keeps the overscrolled position, so the
        // content can visibly stretch past its bounds.
        if (!scroller.isFinished()) {
            scrollTo(scrollX, scrollY);
            if (clampedX || clampedY) {
                scroller.springBack(scrollX, scrollY, 0, getHorizontalScrollRange(), 0, getVerticalScrollRange());
            }
        } else {
            super.scrollTo(scrollX, scrollY);
        }

        awakenScrollBars();
    }

    /**
     * Remembers a scroll position that is applied once the view is laid out.
     */
    @Override
    public final void offsetContent(int x, int y)
    {
        // Only stored here. isScrolling applies it once the view is laid out, and onLayout may
        // derive page indices from it before then.
        pendingSetScrollX = x;
        pendingSetScrollY = y;
    }

    @Override
    public final boolean isAnimating()
    {
        // Reports activity during a drag, or while a recorded scroll position is still set.
        return beingDragged || pendingScrollX != Integer.MAX_VALUE || pendingScrollY != Integer.MAX_VALUE;
    }

    @Override
    public final void onAttach()
    {
        // Forwards the attach only once per recycle, matching the flag set in onRecycle.
        if (deferredDispatch)
        {
            deferredDispatch = false;
            contents.detach.onAttach();
        }
    }

    /**
     * Select/focus the view at the index
     * @param index
     */
    @Override
    public final void selectAt(int index)
    {
        // Delegates to the contents.
        contents.selectIndex(index);
    }



    /**
     * Add listener for onScrollChanged actions
     *
     * @param scrollChangedListener
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setOnScrollChangedListener(final Page.PageListener scrollChangedListener) {
        // Also installs a touch listener, which replaces any listener set earlier, including the
        // one from setPagingMode.
        this.scrollChangedListener = scrollChangedListener;
        setOnTouchListener(new ScrollBoundsTouchListener(this));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setPagingMode(boolean pagingMode) {
        // Each mode installs its own touch listener. Turning paging off also replaces
        // scrollChangedListener, so calling this after setOnScrollChangedListener discards that
        // listener.
        this.pagingMode = pagingMode;
        if (pagingMode) {
            setOnTouchListener(new TouchHandler(this, 1));
        } else {
            // Keep the contents offset in sync with the scroll position
            scrollChangedListener = new Page.PageListener() {
                // On a page-ready signal, the contents offset is re-synced with the actual scroll
                // position.
                @Override
                public final void onPageReady(Page page) {
                    contents.offsetX = getScrollX();
                    contents.offsetY = getScrollY();
                }

                @Override
                public final void onPageChanged(Page page, int position) {}
            };
            setOnTouchListener(new ScrollPositionTouchListener(this));
        }
    }

    /**
     * Starts and returns an animator that slides the view to a destination
     *
     * @param xPosition
     * @param yPosition
     * @param duration
     * @return
     */
    @Override
    public final Animator animateScroll(int xPosition, int yPosition, int duration, Interpolator easing) {

        // Animates the scrollX and scrollY properties from their current values to the targets,
        // with both running together. Each frame goes through the clamping scrollTo, so targets
        // past the content end stop at the edge. The caller may cancel the returned animator.
        Animator animResult = ObjectAnimator.ofInt(this, "scrollX", new int[]{xPosition});
        Animator vAnim = ObjectAnimator.ofInt(this, "scrollY", new int[]{yPosition});
        if (animResult == null) {
            animResult = vAnim;
        } else if (vAnim != null) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(animResult, vAnim);
            animResult = set;
        }
        animResult.setDuration(duration);
        animResult.setInterpolator(easing);
        animResult.start();
        return animResult;
    }

    /**
     * Like {@link View#scrollTo}, but scroll smoothly instead of immediately.
     *
     * @param x the position where to scroll on the X axis
     * @param y the position where to scroll on the Y axis
     */
    @Override
    public final void smoothScrollTo(int x, int y) {
        // Turned into a delta, which animateScrollBy clamps and either animates or applies at
        // once.
        animateScrollBy(x - getScrollX(), y - getScrollY());
    }


    /**
     * Indicates this ScrollView whether it should stretch its content to fill
     * the viewport or not.
     *
     * @param fillViewport True to stretch the content to the viewport's
     *                     boundaries, false otherwise.
     */
    public void setFillViewport(boolean fillViewport) {
        // Only a real change triggers relayout; onMeasure applies the stretching.
        if (fillViewport != this.fillViewport) {
            this.fillViewport = fillViewport;
            requestLayout();
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>This version also clamps the scrolling to the bounds of our child.
     */
    @Override
    public final void scrollTo(int x, int y) {
        // we rely on the fact the View.scrollBy calls scrollTo.
        if (!pagingMode) {
            // Outside paging mode, the requested position is copied into the contents before
            // clamping, so the offset may differ from the final scroll at the bounds.
            if (contents != null) {
                contents.offsetX = x;
                contents.offsetY = y;
            }
        }
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            int width = getWidth() - getPaddingRight() - getPaddingLeft();
            int right = child.getWidth();
            // The position is clamped to [0, child size - padded viewport], and a child that fits
            // forces 0. For example, a 1040 px viewport, a 2000 px child and x 1500 give 960.
            if (width < right && x >= 0) {
                if ((x + width) > right) {
                    x = right - width;
                }
            } else {
                x = 0;
            }
            int height = getHeight() - getPaddingBottom() - getPaddingTop();
            int bottom = child.getHeight();
            if (height < bottom && y >= 0) {
                if ((y + height) > bottom) {
                    y = bottom - height;
                }
            } else {
                y = 0;
            }
            // The platform call is skipped when nothing changes, so onScrollChanged is not
            // triggered for a no-op.
            if (x != getScrollX() || y != getScrollY()) {
                super.scrollTo(x, y);
            }
        }
    }

    @Override
    public void setOverScrollMode(int mode) {
        // Any mode other than NEVER creates the four glows together, but only when they do not
        // exist yet.
        if (mode != View.OVER_SCROLL_NEVER) {
            if (topEdge == null) {
                final Context context = getContext();
                leftEdge = new EdgeEffect(context);
                rightEdge = new EdgeEffect(context);
                topEdge = new EdgeEffect(context);
                bottomEdge = new EdgeEffect(context);
            }
        } else {
            leftEdge = null;
            rightEdge = null;
            topEdge = null;
            bottomEdge = null;
        }
        super.setOverScrollMode(mode);
    }

    /**
     * Scrolls with an animation, or directly if the last scroll was too recent.
     */
    public final void animateScrollBy(int deltaX, int deltaY) {
        // Without a child there is nothing to scroll.
        if (getChildCount() == 0) {
            return;
        }

        // After a quiet period of more than 250 ms, the deltas are clamped to the content and
        // animated. For example, scrollX 900, delta 300 and maxX 1000 give an animated delta of
        // 100.
        long duration = AnimationUtils.currentAnimationTimeMillis() - lastScrollTime;
        if (duration > 250L) {
            final int width = getWidth() - getPaddingRight() - getPaddingLeft();
            final int right = getChildAt(0).getWidth();
            final int maxX = Math.max(0, right - width);
            final int scrollX = getScrollX();
            deltaX = Math.max(0, Math.min(scrollX + deltaX, maxX)) - scrollX;

            final int height = getHeight() - getPaddingBottom() - getPaddingTop();
            final int bottom = getChildAt(0).getHeight();
            final int maxY = Math.max(0, bottom - height);
            final int scrollY = getScrollY();
            deltaY = Math.max(0, Math.min(scrollY + deltaY, maxY)) - scrollY;

            scroller.startScroll(scrollX, scrollY, deltaX, deltaY);
            ViewUtils.Animation.postInvalidateOnAnimation(this);
        } else {
            // Rapid repeated calls abort any running animation and jump through scrollBy, which
            // the override clamps.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            scrollBy(deltaX, deltaY);
        }
        // Updated on both paths, so a steady stream of calls keeps jumping instead of animating.
        lastScrollTime = AnimationUtils.currentAnimationTimeMillis();
    }

    @Override
    public final boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // A fling the child did not consume continues here; a consumed one is left alone.
        if (!consumed) {
            fling((int) velocityX, (int) velocityY);
            return true;
        }
        return false;
    }

    /**
     * Computes how far to scroll so that the rectangle is on screen and stores it as the
     * rectangle's position.
     */
    @Override
    public final void getVisibleRect(final Rect rect) {
        // Takes a rectangle in this view's content coordinates and replaces its position with the
        // scroll delta needed to show it, keeping its size. With no child the delta is (0, 0).
        int scrollX = 0;
        int scrollY;

        if (getChildCount() == 0) {
            scrollY = 0;
        } else {
            final int width = getWidth();
            int screenLeft = getScrollX();
            int screenRight = screenLeft + width;

            final int height = getHeight();
            int screenTop = getScrollY();
            int screenBottom = screenTop + height;

            // Fade lengths shrink the usable viewport on a side unless the rectangle already
            // touches the content edge on that side.
            final int fadingEdge = getHorizontalFadingEdgeLength();

            // leave room for left fading edge as long as rect isn't at very left
            if (rect.left > 0) {
                // The left fade is kept clear only when the rectangle does not start at the
                // content's left edge.
                screenLeft += fadingEdge;
            }

            // leave room for right fading edge as long as rect isn't at very right
            if (rect.right < getChildAt(0).getWidth()) {
                // The right fade is kept clear only when the rectangle ends before the child's
                // right edge.
                screenRight -= fadingEdge;
            }

            // The vertical fade length shrinks the viewport from the top and bottom in the same
            // way.
            final int fadingY = getVerticalFadingEdgeLength();

            // leave room for top fading edge as long as rect isn't at very top
            if (rect.top > 0) {
                // The top fade is kept clear only when the rectangle does not start at the
                // content's top.
                screenTop += fadingY;
            }

            // leave room for bottom fading edge as long as rect isn't at very bottom
            if (rect.bottom < getChildAt(0).getHeight()) {
                // The bottom fade is kept clear only when the rectangle ends above the child's
                // bottom edge.
                screenBottom -= fadingY;
            }

            // check horizontal scroll
            if (rect.right > screenRight && rect.left > screenLeft) {
                // need to move right to get it in view

                if (rect.width() > width) {
                    // just enough to get screen size chunk on
                    scrollX = rect.left - screenLeft;
                } else {
                    // get entire rect at right of screen
                    scrollX = rect.right - screenRight;
                }

                // make sure we aren't scrolling beyond the end of our content
                scrollX = Math.min(scrollX, getChildAt(0).getRight() - screenRight);
            } else if (rect.left < screenLeft && rect.right < screenRight) {
                // need to move left to get it in view

                if (rect.width() > width) {
                    // screen size chunk
                    scrollX = -(screenRight - rect.right);
                } else {
                    // entire rect at left
                    scrollX = -(screenLeft - rect.left);
                }

                // make sure we aren't scrolling any further than the left of our content
                scrollX = Math.max(scrollX, -getScrollX());
            }

            // check vertical scroll
            if (rect.bottom > screenBottom && rect.top > screenTop) {
                // need to move down to get it in view: move down just enough so
                // that the entire rectangle is in view (or at least the first
                // screen size chunk).

                if (rect.height() > height) {
                    // just enough to get screen size chunk on
                    scrollY = rect.top - screenTop;
                } else {
                    // get entire rect at bottom of screen
                    scrollY = rect.bottom - screenBottom;
                }

                // make sure we aren't scrolling beyond the end of our content
                scrollY = Math.min(scrollY, getChildAt(0).getBottom() - screenBottom);
            } else if (rect.top < screenTop && rect.bottom < screenBottom) {
                // need to move up to get it in view: move up just enough so that
                // entire rectangle is in view (or at least the first screen
                // size chunk of it).

                if (rect.height() > height) {
                    // screen size chunk
                    scrollY = -(screenBottom - rect.bottom);
                } else {
                    // entire rect at top
                    scrollY = -(screenTop - rect.top);
                }

                // make sure we aren't scrolling any further than the top our content
                scrollY = Math.max(scrollY, -getScrollY());
            } else {
                // The rectangle is already in view vertically, or it spans the whole viewport, so
                // there is no vertical scroll.
                scrollY = 0;
            }
        }
        // For example, with a viewport of 0 to 1080, no fade and a 200 px rectangle at 1200 to
        // 1400, scrollX becomes 1400 - 1080 = 320. It is capped so the view never scrolls past the
        // child's right edge.
        rect.offsetTo(scrollX, scrollY);
    }

    /**
     * The child's rectangle is shifted into this view's coordinates. The view then scrolls at once
     * or animated as requested, returning true only if it moved.
     */
    @Override
    public final boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        // offset into coordinate space of this scroll view
        rectangle.offset(child.getLeft() - child.getScrollX(),
                child.getTop() - child.getScrollY());


        // After this call, rectangle.left and rectangle.top hold the scroll delta rather than a
        // position.
        getVisibleRect(rectangle);
        final int scrollX = rectangle.left;
        final int scrollY = rectangle.top;


        if (scrollX != 0 || scrollY != 0) {
            if (immediate) {
                scrollBy(scrollX, scrollY);
            } else {
                animateScrollBy(scrollX, scrollY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final void addView(View child) {
        // A second child is rejected through every addView overload, because the scroll ranges and
        // bounds only ever look at child 0.
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("DualAxisScrollView can host only one direct child");
        } else {
            super.addView(child);
        }
    }

    @Override
    public final void addView(View child, int index) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("DualAxisScrollView can host only one direct child");
        } else {
            super.addView(child, index);
        }
    }

    @Override
    public final void addView(View child, ViewGroup.LayoutParams params) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("DualAxisScrollView can host only one direct child");
        } else {
            super.addView(child, params);
        }
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (this.getChildCount() > 0) {
            throw new IllegalStateException("DualAxisScrollView can host only one direct child");
        } else {
            super.addView(child, index, params);
        }
    }

    /**
     * Scrolls at once, without animation, just far enough to reveal the child; this is used for
     * focus changes after layout.
     */
    public final void scrollToChild(View child) {
        child.getDrawingRect(tempRect);
        offsetDescendantRectToMyCoords(child, tempRect);
        getVisibleRect(tempRect);
        if (tempRect.left != 0 || tempRect.top != 0) {
            scrollBy(tempRect.left, tempRect.top);
        }
    }
    @Override
    public final boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        // Any nested scroll with a horizontal or vertical axis is accepted.
        return (nestedScrollAxes & (View.SCROLL_AXIS_HORIZONTAL | View.SCROLL_AXIS_VERTICAL)) != 0;
    }
    @Override
    public final void onNestedScrollAccepted(View child, View target, int axes) {
        super.onNestedScrollAccepted(child, target, axes);
        // Starting this view's own nested scroll lets the chain continue up to its parents.
        ViewUtils.startNestedScroll(this);
    }

    @Override
    public final void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);
    }



    /**
     * Whatever the child could not use scrolls this view, and whatever this view cannot use passes
     * on to its own nested parent.
     */
    @Override
    public final void onNestedScroll(final View target, final int dxConsumed, final int dyConsumed,
                             final int dxUnconsumed, final int dyUnconsumed) {

        final int scrollY = getScrollY();
        final int scrollX = getScrollX();

        scrollBy(dxUnconsumed, dyUnconsumed);

        final int selfConsumedX = getScrollX() - scrollX;
        final int selfConsumedY = getScrollY() - scrollY;

        ViewUtils.dispatchNestedScroll(this, selfConsumedX, selfConsumedY,
                dxUnconsumed - selfConsumedX, dyUnconsumed - selfConsumedY, null);
    }

    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }


}
