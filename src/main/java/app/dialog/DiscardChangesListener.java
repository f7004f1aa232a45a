package app.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Cancel button of the group settings dialog (mode 1): on a picker page it drops the picked colour
 * and returns to the main page; on the main page it closes the dialog.
 */
public final class DiscardChangesListener implements View.OnClickListener {
    public final ViewFlipper flipper;
    public final DialogInterface dialog;
    public final int mode;

    public DiscardChangesListener(ViewFlipper flipper, DialogInterface dialog, int mode) {
        this.flipper = flipper;
        this.dialog = dialog;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        if (flipper.getDisplayedChild() != 0) {
            flipper.setDisplayedChild(0);
            flipper.setTag(null);
        } else {
            dialog.dismiss();
        }
    }
}
