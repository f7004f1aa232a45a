/*
 * Touch listener for two scroll views chosen by type: 0 for a paging view, any other value for a
 * two-axis view. Both act only while the long-press flag is set, and both pass the event to the
 * activity's forwarding detector first. The paging case only records the touch x and always
 * returns false. The two-axis case consumes gestures its own detector takes and snaps to the
 * nearest page on both axes when the touch ends.
 */
package app.layout;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.layout2.ReflectiveGestureDetector;
import com.jalraren.mobile.MainActivity;

public final class TouchHandler implements View.OnTouchListener {
    public final FrameLayout layout;
    public final int type;

    /**
     * The layout must be of the class the type selects, since onTouch casts it.
     */
    public TouchHandler(FrameLayout frameLayout, int i5) {
        this.type = i5;
        this.layout = frameLayout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (type) {
            case 0: {
                PagingScrollView scrollView = (PagingScrollView) layout;
                if (ReflectiveGestureDetector.sLongPressHandled) {
                    // Forward the event without letting the forwarder scroll horizontally
                    ReflectiveGestureDetector.sDoubleTapHandled = false;
                    ReflectiveGestureDetector forwarder = MainActivity.forwardGestureDetector;
                    if (forwarder != null) {
                        forwarder.onTouchEvent(motionEvent);
                    }
                    ReflectiveGestureDetector.sDoubleTapHandled = true;
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP
                            || action == MotionEvent.ACTION_CANCEL) {
                        // Stores the raw touch x, not the scroll position.
                        scrollView.contents.offsetX = (int) motionEvent.getX();
                    }
                }
                // Returning false lets the view handle every event itself.
                return false;
            }
            default: {
                DualAxisScrollView scrollView = (DualAxisScrollView) layout;
                int marker = LayoutUtils.ZERO;
                if (ReflectiveGestureDetector.sLongPressHandled) {
                    // Block the forwarder's scrolling only on axes where the content is larger than a page
                    boolean wide = scrollView.layout != null
                            && scrollView.layout.getWidth() > scrollView.pageWidth;
                    boolean tall = scrollView.layout != null
                            && scrollView.layout.getHeight() > scrollView.pageHeight;
                    if (wide) {
                        ReflectiveGestureDetector.sDoubleTapHandled = false;
                    }
                    if (tall) {
                        ReflectiveGestureDetector.sScrollHandled = false;
                    }
                    ReflectiveGestureDetector forwarder = MainActivity.forwardGestureDetector;
                    if (forwarder != null) {
                        forwarder.onTouchEvent(motionEvent);
                    }
                    // The flags are set back to true only for the axes that were cleared.
                    if (wide) {
                        ReflectiveGestureDetector.sDoubleTapHandled = true;
                    }
                    if (tall) {
                        ReflectiveGestureDetector.sScrollHandled = true;
                    }
                    GestureDetector detector = scrollView.gestureDetector;
                    if (detector != null && detector.onTouchEvent(motionEvent)) {
                        return true;
                    }
                    int action = motionEvent.getAction();
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        int scrollX = scrollView.getScrollX();
                        int pw = scrollView.pageWidth;
                        // Example: scrollX 250 with pageWidth 400 gives (200 + 250) / 400 = 1, so
                        // targetX is 400. scrollY 150 with pageHeight 400 gives (200 + 150) / 400
                        // = 0, so targetY is 0. Both page sizes must be non-zero.
                        scrollView.currentPageX = (pw / 2 + scrollX) / pw;
                        int targetX = scrollView.currentPageX * pw;
                        int scrollY = scrollView.getScrollY();
                        int ph = scrollView.pageHeight;
                        scrollView.currentPageY = (ph / 2 + scrollY) / ph;
                        int targetY = scrollView.currentPageY * ph;
                        // The contents' offsets record the snap target rather than the current
                        // scroll position.
                        scrollView.animateScroll(targetX, targetY, 250, Page.DECELERATE);
                        scrollView.contents.offsetX = targetX;
                        scrollView.contents.offsetY = targetY;
                        return true;
                    }
                }
                return false;
            }
        }
    }

}
