/*
 * Snaps a paging scroll view to the nearest page when a touch ends, but only while the long-press
 * flag is set. The event first goes to the activity's forwarding detector with double-tap handling
 * cleared, then to the view's own detector. Returning false otherwise lets normal handling run.
 */
package app.layout;

import android.view.MotionEvent;
import android.view.View;
import app.layout2.ReflectiveGestureDetector;
import com.jalraren.mobile.MainActivity;

/**
 * Touch handler for horizontal page scrolling (paging).
 * Handles page snapping.
 */
public final class ScrollTouchListener implements View.OnTouchListener {
    public final PagingScrollView owner;
    public ScrollTouchListener(PagingScrollView scrollView) {
        owner = scrollView;
    }
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (ReflectiveGestureDetector.sLongPressHandled) {
            ReflectiveGestureDetector.sDoubleTapHandled = false;
            ReflectiveGestureDetector forwarder = MainActivity.forwardGestureDetector;
            if (forwarder != null) {
                forwarder.onTouchEvent(event);
            }
            ReflectiveGestureDetector.sDoubleTapHandled = true;
            if (owner.gestureDetector != null &&
                owner.gestureDetector.onTouchEvent(event)) {
                return true;
            }
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_CANCEL) {
                int saved = owner.getScrollX();
                int pw = owner.pageWidth;
                // Rounds to the nearest page: scrollX 550 with pageWidth 400 gives (550 + 200) /
                // 400 = 1, so the target is 400. pageWidth must not be zero.
                owner.currentPage = (saved + pw / 2) / pw;
                int target = owner.currentPage * pw;
                owner.animateScroll(target, 0, 250, Page.DECELERATE);
                owner.contents.offsetX = target;
                return true;
            }
        }
        return false;
    }
}
