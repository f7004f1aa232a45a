package app.action;

import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Dismiss listener of the new layout dialog: shows the progress dialog again and wakes the thread
 * that waits for the answer.
 */
public final class ImageWidget implements DialogInterface.OnDismissListener {
    public final Thread lock;
    public final ProgressDialog dialog;

    public ImageWidget(Thread lock, ProgressDialog dialog) {
        this.lock = lock;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.dialog != null) {
            this.dialog.show();
        }
        synchronized (this.lock) {
            this.lock.notify();
        }
    }
}
