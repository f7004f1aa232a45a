/*
 * Shared listener that passes every touch to MainActivity's static gesture detector; the event
 * counts as consumed exactly when the detector handles it.
 */
package app.action;

import android.view.MotionEvent;
import android.view.View;

import com.jalraren.mobile.MainActivity;

public final class TouchForwardListener implements View.OnTouchListener {
    public static final TouchForwardListener INSTANCE = new TouchForwardListener();

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return MainActivity.gestureDetector.onTouchEvent(event);
    }
}
