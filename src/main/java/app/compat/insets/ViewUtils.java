/*
 * Static helpers over a View, grouped by how they reach the platform. The top-level methods and
 * Animation forward to androidx ViewCompat. Nested calls the API 21 View methods directly, and
 * Api28Impl calls the API 28 accessibility methods, so callers check the SDK level before using
 * those two groups. TagProperty is the base for an accessibility value that subclasses read and
 * write; booleansEqual is there for comparing flag values. The only static state is the shared
 * counter.
 */
package app.compat.insets;

import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View helpers copied from androidx ViewCompat; the calls go to the real ViewCompat or, from API 21
 * and 28 on, to the framework.
 */
public final class ViewUtils {
    /**
     * Shared by every caller and starting at 1; being atomic, updates made from different threads
     * are not lost.
     */
    public static final AtomicInteger nextViewId = new AtomicInteger(1);

    public static boolean isLaidOut(View view) {
        return ViewCompat.isLaidOut(view);
    }

    public static int getLayoutDirection(View view) {
        return ViewCompat.getLayoutDirection(view);
    }

    /**
     * True as soon as the view is attached to a window, even while it is hidden or not yet laid
     * out.
     */
    public static boolean isDisplayed(View view) {
        return ViewCompat.isAttachedToWindow(view);
    }

    /**
     * Starts a nested scroll on both axes, the axes the scroll views here accept.
     */
    public static boolean startNestedScroll(View view) {
        return ViewCompat.startNestedScroll(view, ViewCompat.SCROLL_AXIS_HORIZONTAL | ViewCompat.SCROLL_AXIS_VERTICAL);
    }

    /**
     * offsetInWindow, when given, receives how far the view moved in its window during the
     * dispatch; the result is false when the event could not be dispatched.
     */
    public static boolean dispatchNestedScroll(View view, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return ViewCompat.dispatchNestedScroll(view, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    public static final class Animation {
        public static void postInvalidateOnAnimation(View view) {
            ViewCompat.postInvalidateOnAnimation(view);
        }
    }

    /**
     * The nested scrolling calls of API 21.
     */
    public static final class Nested {
        public static boolean dispatchNestedPreFling(View view, float velocityX, float velocityY) {
            return view.dispatchNestedPreFling(velocityX, velocityY);
        }

        public static boolean dispatchNestedFling(View view, float velocityX, float velocityY, boolean consumed) {
            return view.dispatchNestedFling(velocityX, velocityY, consumed);
        }

        public static boolean dispatchNestedPreScroll(View view, int dx, int dy, int[] consumed, int[] offsetInWindow) {
            // consumed[0] and consumed[1] receive the dx and dy a nested-scrolling parent took, so
            // the caller scrolls only the rest.
            return view.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
        }

        public static void stopNestedScroll(View view) {
            view.stopNestedScroll();
        }
    }

    /**
     * These call View methods that exist only from API 28 on, so callers must check the SDK level
     * first.
     */
    public static final class Api28Impl {
        public static boolean isScreenReaderFocusable(View view) {
            return view.isScreenReaderFocusable();
        }

        public static void setScreenReaderFocusable(View view, boolean focusable) {
            view.setScreenReaderFocusable(focusable);
        }

        public static boolean isAccessibilityHeading(View view) {
            return view.isAccessibilityHeading();
        }

        public static void setAccessibilityHeading(View view, boolean heading) {
            view.setAccessibilityHeading(heading);
        }

        public static CharSequence getAccessibilityPaneTitle(View view) {
            return view.getAccessibilityPaneTitle();
        }

        public static void setAccessibilityPaneTitle(View view, CharSequence title) {
            view.setAccessibilityPaneTitle(title);
        }
    }

    /**
     * An accessibility property of a view, read and written through the framework from
     * frameworkMinimumSdk on and kept in the view tag tagKey before that.
     */
    public abstract static class TagProperty {
        public final int tagKey;
        public final Class type;
        public final int contentChangeType;
        public final int frameworkMinimumSdk;

        public TagProperty(int tagKey, Class type, int contentChangeType, int frameworkMinimumSdk) {
            this.tagKey = tagKey;
            this.type = type;
            this.contentChangeType = contentChangeType;
            this.frameworkMinimumSdk = frameworkMinimumSdk;
        }

        public abstract Object getFromView(View view);

        public abstract void setOnView(View view, Object value);

        public abstract boolean valueChanged(Object oldValue, Object newValue);

        /** Compares two flags, a null flag counting as false. */
        public final boolean booleansEqual(Boolean a, Boolean b) {
            // A null and Boolean.FALSE compare equal here, while a null and Boolean.TRUE do not.
            return (a != null && a) == (b != null && b);
        }
    }
}
