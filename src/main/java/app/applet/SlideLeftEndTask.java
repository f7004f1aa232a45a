package app.applet;

import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Posted when a track page has slid out (leftwards; SlideRightEndTask rightwards) and been emptied:
 * takes the page out of the scroll layout, outside the animation callback.
 */
public class SlideLeftEndTask implements Runnable {
    public final Object listener;
    public final LinearLayout layout;
    public final int kind;

    public SlideLeftEndTask(Object listener, LinearLayout layout, int kind) {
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
