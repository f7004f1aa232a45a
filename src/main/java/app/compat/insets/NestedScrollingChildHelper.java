/*
 * Tracks and drives nested scrolling for one child view. startNestedScroll finds the first
 * ancestor that accepts and records it separately for touch (type 0) and non-touch (type 1)
 * scrolls. The dispatch methods forward pre-scroll, scroll and fling steps to the recorded parent,
 * and stopNestedScroll2 tells it the scroll ended and forgets it. Every dispatch does nothing and
 * returns false while nesting is disabled or no parent is recorded for the type. Offsets are the
 * view's change of window position across the parent's call.
 */
package app.compat.insets;

import android.os.Build;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.ViewParentCompat;

import java.util.concurrent.atomic.AtomicInteger;

public final class NestedScrollingChildHelper {
    public ViewParent nonTouchParent;
    public boolean nestedScrollingEnabled;
    public ViewParent touchParent;
    public final View view;
    /**
     * Scratch array used when a caller passes no array; it is reused across calls.
     */
    public int[] tempNestedOffsets;

    public NestedScrollingChildHelper(View view) {
        this.view = view;
    }

    /**
     * Both fling methods always go to the touch-type parent, and the result is that parent's
     * answer.
     */
    public final boolean dispatchNestedFling(float f, float f2, boolean z) {
        if (this.nestedScrollingEnabled) {
            ViewParent nestedScrollingParentForType = getNestedScrollingParentForType(0);
            if (nestedScrollingParentForType != null) {
                return ViewParentCompat.onNestedFling(nestedScrollingParentForType, this.view, f, f2, z);
            }
            return false;
        }
        return false;
    }

    public final boolean dispatchNestedPreFling(float f, float f2) {
        if (this.nestedScrollingEnabled) {
            ViewParent nestedScrollingParentForType = getNestedScrollingParentForType(0);
            if (nestedScrollingParentForType != null) {
                return ViewParentCompat.onNestedPreFling(nestedScrollingParentForType, this.view, f, f2);
            }
            return false;
        }
        return false;
    }

    public final boolean dispatchNestedPreScroll(int i2, int i3, int[] iArr, int[] iArr2, int i4) {
        ViewParent nestedScrollingParentForType;
        if (this.nestedScrollingEnabled && (nestedScrollingParentForType = getNestedScrollingParentForType(i4)) != null) {
            // A zero delta neither calls the parent nor counts as consumed; the offset is zeroed.
            if (i2 == 0 && i3 == 0) {
                if (iArr2 != null) {
                    iArr2[0] = 0;
                    iArr2[1] = 0;
                }
                return false;
            }
            int i5 = 0;
            int i6 = 0;
            // Window position is read before and after the parent's pre-scroll, and the difference
            // is the offset. For example, y at 200 and then 150 gives an offset of -50.
            if (iArr2 != null) {
                this.view.getLocationInWindow(iArr2);
                i5 = iArr2[0];
                i6 = iArr2[1];
            }
            if (iArr == null) {
                if (this.tempNestedOffsets == null) {
                    this.tempNestedOffsets = new int[2];
                }
                iArr = this.tempNestedOffsets;
            }
            // Cleared first so the result reflects only this parent's consumption.
            iArr[0] = 0;
            iArr[1] = 0;
            ViewParentCompat.onNestedPreScroll(nestedScrollingParentForType, this.view, i2, i3, iArr, i4);
            if (iArr2 != null) {
                this.view.getLocationInWindow(iArr2);
                iArr2[0] = iArr2[0] - i5;
                iArr2[1] = iArr2[1] - i6;
            }
            // True when the parent consumed anything on either axis.
            if (iArr[0] != 0 || iArr[1] != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Takes consumed and unconsumed deltas in x and y, an offset array, the type and a consumed
     * array. With a parent and any nonzero delta, it returns true whatever the parent consumed.
     */
    public final boolean dispatchNestedScrollWithOffsets(int i2, int i3, int i4, int i5, int[] iArr, int i6, int[] iArr2) {
        ViewParent nestedScrollingParentForType;
        if (this.nestedScrollingEnabled && (nestedScrollingParentForType = getNestedScrollingParentForType(i6)) != null) {
            if (i2 != 0 || i3 != 0 || i4 != 0 || i5 != 0) {
                int i7 = 0;
                int i8 = 0;
                if (iArr != null) {
                    this.view.getLocationInWindow(iArr);
                    i7 = iArr[0];
                    i8 = iArr[1];
                }
                // Only the scratch array is zeroed; a caller's consumed array reaches the parent
                // with whatever it already holds.
                if (iArr2 == null) {
                    if (this.tempNestedOffsets == null) {
                        this.tempNestedOffsets = new int[2];
                    }
                    iArr2 = this.tempNestedOffsets;
                    iArr2[0] = 0;
                    iArr2[1] = 0;
                }
                ViewParentCompat.onNestedScroll(nestedScrollingParentForType, this.view, i2, i3, i4, i5, i6, iArr2);
                if (iArr != null) {
                    this.view.getLocationInWindow(iArr);
                    iArr[0] = iArr[0] - i7;
                    iArr[1] = iArr[1] - i8;
                }
                return true;
            }
            // When all four deltas are zero, the parent is not called, the offset is zeroed and
            // the result is false.
            if (iArr != null) {
                iArr[0] = 0;
                iArr[1] = 0;
            }
            return false;
        }
        return false;
    }

    /**
     * Types other than 0 and 1 have no parent, so they never dispatch.
     */
    public final ViewParent getNestedScrollingParentForType(int i2) {
        if (i2 != 0) {
            if (i2 != 1) {
                return null;
            }
            return this.nonTouchParent;
        }
        return this.touchParent;
    }

    public final boolean hasNestedScrollingParent(int i2) {
        return getNestedScrollingParentForType(i2) != null;
    }

    /**
     * While enabled, any change first stops the view's nested scroll, even a change from true to
     * true. Below API 21 this happens only if the view implements NestedScrollingChild.
     */
    public final void setNestedScrollingEnabled(boolean z) {
        if (this.nestedScrollingEnabled) {
            View view = this.view;
            AtomicInteger atomicInteger = ViewUtils.nextViewId;
            if (Build.VERSION.SDK_INT >= 21) {
                ViewUtils.Nested.stopNestedScroll(view);
            } else if (view instanceof NestedScrollingChild) {
                ((NestedScrollingChild) view).stopNestedScroll();
            }
        }
        this.nestedScrollingEnabled = z;
    }

    /**
     * A parent already recorded for the type counts as success. Otherwise, while enabled,
     * ancestors are asked from nearest outward. child tracks the ancestor's direct child on that
     * path, so the parent learns which of its children holds the target. The first ancestor to
     * accept is recorded, for type 0 or 1 only, and told it accepted.
     */
    public final boolean startNestedScroll(int i2, int i3) {
        if (hasNestedScrollingParent(i3)) {
            return true;
        }
        if (this.nestedScrollingEnabled) {
            View child = this.view;
            for (ViewParent parent = this.view.getParent(); parent != null; parent = parent.getParent()) {
                if (ViewParentCompat.onStartNestedScroll(parent, child, this.view, i2, i3)) {
                    if (i3 == 0) {
                        this.touchParent = parent;
                    } else if (i3 == 1) {
                        this.nonTouchParent = parent;
                    }
                    ViewParentCompat.onNestedScrollAccepted(parent, child, this.view, i2, i3);
                    return true;
                }
                if (parent instanceof View) {
                    child = (View) parent;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when no parent is recorded; otherwise it notifies that parent and forgets it.
     */
    public final void stopNestedScroll2(int i2) {
        ViewParent nestedScrollingParentForType = getNestedScrollingParentForType(i2);
        if (nestedScrollingParentForType != null) {
            ViewParentCompat.onStopNestedScroll(nestedScrollingParentForType, this.view, i2);
            if (i2 == 0) {
                this.touchParent = null;
            } else if (i2 == 1) {
                this.nonTouchParent = null;
            }
        }
    }

    /**
     * Touch-type shortcut with no consumed array.
     */
    public final boolean dispatchNestedScroll(int i2, int i3, int i4, int i5, int[] iArr) {
        return dispatchNestedScrollWithOffsets(i2, i3, i4, i5, iArr, 0, null);
    }
}
