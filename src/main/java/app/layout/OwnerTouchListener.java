/*
 * Touch listener for a PagingScrollView2. While ReflectiveGestureDetector.sLongPressHandled is
 * set, it forwards each event to the activity-wide touch detector with sScrollHandled cleared for
 * that call only, then records the touch Y on the owner's contents. It always returns false, so
 * the view's own touch handling still runs.
 */
package app.layout;

import android.view.MotionEvent;
import android.view.View;

import app.layout2.ReflectiveGestureDetector;

import com.jalraren.mobile.MainActivity;

public final class OwnerTouchListener implements View.OnTouchListener {
    public final PagingScrollView2 owner;

    public OwnerTouchListener(PagingScrollView2 pagingScrollView2) {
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
            int action = motionEvent.getAction();
            // Actions 0, 1 and 3 are MotionEvent DOWN, UP and CANCEL. Moves do not update offsetY.
            if (action == 0 || action == 1 || action == 3) {
                this.owner.contents.offsetY = (int) motionEvent.getY();
            }
        }
        return false;
    }
}
