package app.action;

import android.content.DialogInterface;

/**
 * The "Yes" button of the new layout dialog: results[1] tells the waiting thread to switch.
 */
public final class SliderWidget implements DialogInterface.OnClickListener {
    public final Object[] results;

    public SliderWidget(Object[] results) {
        this.results = results;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.results[1] = Boolean.TRUE;
    }
}
