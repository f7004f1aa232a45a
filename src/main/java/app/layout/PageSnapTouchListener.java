/*
 * Snaps a PagingScrollView2 to whole pages. While sLongPressHandled is set, it forwards each event
 * to the activity-wide touch detector, then to the owner's gesture detector, which may consume it.
 * On release or cancel, it rounds the scroll position to the nearest page and animates there over
 * 250 ms.
 */
package app.layout;

import android.view.MotionEvent;
import android.view.View;

import app.layout2.ReflectiveGestureDetector;

import com.jalraren.mobile.MainActivity;

public final class PageSnapTouchListener implements View.OnTouchListener {
    public final PagingScrollView2 owner;

    public PageSnapTouchListener(PagingScrollView2 pagingScrollView2) {
        this.owner = pagingScrollView2;
    }

    @Override // android.view.View.OnTouchListener
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (ReflectiveGestureDetector.sLongPressHandled) {
            ReflectiveGestureDetector.sScrollHandled = false;
            if (MainActivity.touchDetector != null) {
                MainActivity.touchDetector.onTouchEvent(motionEvent);
            }
            ReflectiveGestureDetector.sScrollHandled = true;
            if (this.owner.gestureDetector != null && this.owner.gestureDetector.onTouchEvent(motionEvent)) {
                return true;
            }
            int action = motionEvent.getAction();
            // 1 and 3 are MotionEvent UP and CANCEL.
            if (action == 1 || action == 3) {
                int scrollY = this.owner.getScrollY();
                // Finds the nearest page by rounding. With lastHeight 800, scrollY 1300 gives (400
                // + 1300) / 800 = 2 and a target of 1600, while scrollY 1100 gives page 1.
                // lastHeight must be non-zero.
                this.owner.currentPage = (this.owner.lastHeight / 2 + scrollY) / this.owner.lastHeight;
                int i = this.owner.currentPage * this.owner.lastHeight;
                this.owner.animateScroll(0, i, 250, Page.DECELERATE);
                // offsetY takes the target at once, before the animation finishes.
                this.owner.contents.offsetY = i;
                return true;
            }
        }
        return false;
    }
}
