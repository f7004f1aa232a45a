package app.action;

import android.app.ProgressDialog;

/**
 * Sets the dialog text on the UI thread. Step 0 comes before a template download, any other step
 * before the device discovery.
 */
public final class DialogRunnable implements Runnable {
    public final ProgressDialog dialog;
    public final int step;

    public DialogRunnable(ProgressDialog dialog, int step) {
        this.dialog = dialog;
        this.step = step;
    }

    @Override
    public final void run() {
        switch (this.step) {
            case 0:
                this.dialog.setMessage("Downloading layout..");
                break;
            default:
                this.dialog.setMessage("Searching for devices..");
                break;
        }
    }
}
