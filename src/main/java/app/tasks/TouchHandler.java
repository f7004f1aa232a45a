/*
 * Two shared touch listeners. defaultTouch (mode 0) consumes every event. mapTouch (mode 1) passes
 * the event to MainActivity's gesture detector only while sLongPressHandled is set, and returns
 * false so the view still handles it.
 */
package app.tasks;

import android.view.MotionEvent;
import android.view.View;

import app.layout2.ReflectiveGestureDetector;
import com.jalraren.mobile.MainActivity;

public final class TouchHandler implements View.OnTouchListener {
    public static final TouchHandler defaultTouch;
    public static final TouchHandler mapTouch;
    public final int mode;

    static {
        defaultTouch = new TouchHandler(0);
        mapTouch = new TouchHandler(1);
    }

    public TouchHandler(final int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        switch (this.mode) {
            case 0:
                return true;
            default:
                if (ReflectiveGestureDetector.sLongPressHandled) {
                    // sDoubleTapHandled is false only while the detector sees this event, and it
                    // is set back to true afterwards.
                    ReflectiveGestureDetector.sDoubleTapHandled = false;
                    final ReflectiveGestureDetector detector = MainActivity.gestureDetector;
                    // The activity's detector may not exist yet, in which case the event is not
                    // forwarded.
                    if (detector != null) {
                        detector.onTouchEvent(event);
                    }
                    ReflectiveGestureDetector.sDoubleTapHandled = true;
                }
                return false;
        }
    }
}
