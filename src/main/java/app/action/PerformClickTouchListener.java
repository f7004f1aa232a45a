/*
 * Shared listener: every touch event, down and up alike, calls performClick on the view and
 * returns true, so the view's own touch handling never runs.
 */
package app.action;

import android.view.MotionEvent;
import android.view.View;

import app.layout2.ScaledLayout;

import com.jalraren.mobile.MainActivity;

public final class PerformClickTouchListener implements View.OnTouchListener {
    public static final PerformClickTouchListener INSTANCE = new PerformClickTouchListener();

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        ScaledLayout rootView = MainActivity.rootView;
        view.performClick();
        return true;
    }
}
