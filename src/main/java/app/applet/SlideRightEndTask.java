package app.applet;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Posted when a track page has slid out (rightwards) and been emptied: takes the page out of the
 * scroll layout, outside the animation callback.
 */
public final class SlideRightEndTask implements Runnable {
    public final Object listener;
    public final LinearLayout layout;
    public final int kind;

    public SlideRightEndTask(Object listener, LinearLayout layout, int kind) {
        this.listener = listener;
        this.layout = layout;
        this.kind = kind;
    }

    @Override
    public void run() {
        ViewGroup parent = (ViewGroup) layout.getParent();
        if (parent != null) {
            parent.removeView(layout);
        }
    }
}
