package app.applet;

import android.widget.LinearLayout;

/** Posted when a track page has slid out rightwards: as SlideLeftEndTask. */
public final class SlideRightEndTask extends SlideLeftEndTask {
    public SlideRightEndTask(Object listener, LinearLayout layout, int kind) {
        super(listener, layout, kind);
    }
}
