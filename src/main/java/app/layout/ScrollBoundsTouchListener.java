/*
 * Forwards touches on a DualAxisScrollView to the activity-wide touch detector while
 * sLongPressHandled is set. During that call it clears sDoubleTapHandled when the content is wider
 * than the page and sScrollHandled when it is taller, setting each back to true afterwards. It
 * never consumes the event.
 */
package app.layout;

import android.view.MotionEvent;
import android.view.View;

import app.layout2.ReflectiveGestureDetector;

import com.jalraren.mobile.MainActivity;

public final class ScrollBoundsTouchListener implements View.OnTouchListener {
    public final DualAxisScrollView owner;

    public ScrollBoundsTouchListener(DualAxisScrollView dualAxisScrollView) {
        this.owner = dualAxisScrollView;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (ReflectiveGestureDetector.sLongPressHandled) {
            // With no layout, neither axis counts as overflowing and neither flag is touched. For
            // example, a layout width of 1200 with pageWidth 1080 counts as horizontal overflow.
            boolean z = this.owner.layout != null && this.owner.layout.getWidth() > this.owner.pageWidth;
            boolean z2 = this.owner.layout != null && this.owner.layout.getHeight() > this.owner.pageHeight;
            if (z) {
                ReflectiveGestureDetector.sDoubleTapHandled = false;
            }
            if (z2) {
                ReflectiveGestureDetector.sScrollHandled = false;
            }
            if (MainActivity.touchDetector != null) {
                MainActivity.touchDetector.onTouchEvent(motionEvent);
            }
            if (z) {
                ReflectiveGestureDetector.sDoubleTapHandled = true;
            }
            if (z2) {
                ReflectiveGestureDetector.sScrollHandled = true;
            }
        }
        return false;
    }
}
