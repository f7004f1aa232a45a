/*
 * Forwards touches on a DualAxisScrollView to the activity-wide touch detector while
 * sLongPressHandled is set. During that call it clears sDoubleTapHandled for content wider than
 * the page and sScrollHandled for content taller than it. On down, up or cancel it then stores the
 * touch X and Y on the owner's contents. It returns false, so the event continues to the view.
 */
package app.layout;

import android.view.MotionEvent;
import android.view.View;

import app.layout2.ReflectiveGestureDetector;

import com.jalraren.mobile.MainActivity;

public final class ScrollPositionTouchListener implements View.OnTouchListener {
    public final DualAxisScrollView owner;

    public ScrollPositionTouchListener(DualAxisScrollView dualAxisScrollView) {
        this.owner = dualAxisScrollView;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (ReflectiveGestureDetector.sLongPressHandled) {
            // A flag is cleared only for an axis where the layout exceeds the page size. With no
            // layout, neither flag changes.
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
            int action = motionEvent.getAction();
            // 0, 1 and 3 are MotionEvent DOWN, UP and CANCEL. Moves do not update the offsets, so
            // they hold the last press or release point.
            if (action == 0 || action == 1 || action == 3) {
                this.owner.contents.offsetX = (int) motionEvent.getX();
                this.owner.contents.offsetY = (int) motionEvent.getY();
            }
        }
        return false;
    }
}
