package app.action;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertController;

/**
 * Asks whether to switch to the new layout. results and lock are shared with a thread that waits
 * on lock.
 */
public final class LayoutUpdateDialogRunnable implements Runnable {
    public final Activity activity;
    public final ProgressDialog dialog;
    public final Object[] results;
    public final Thread lock;

    public LayoutUpdateDialogRunnable(Activity activity, ProgressDialog dialog, Object[] results, Thread lock) {
        this.activity = activity;
        this.dialog = dialog;
        this.results = results;
        this.lock = lock;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        ProgressDialog dialog = this.dialog;
        Object[] results = this.results;
        Thread lock = this.lock;
        // When the activity is finishing, results[1] is set and lock notified, so the waiting
        // thread wakes even though no dialog appears.
        if (!activity.isFinishing()) {
            if (dialog != null) {
                // hide keeps the progress dialog object, which is also handed to the dismiss
                // listener.
                dialog.hide();
            }
            androidx.appcompat.app.b_2.a_2 alertBuilder = new androidx.appcompat.app.b_2.a_2(activity);
            AlertController.b_2 params = alertBuilder.a;
            params.e = "New layout available";
            params.g = "The updated Lumora app includes a redesigned interface.\nWould you like to switch to it?\n\nYou can always change the interface in the app preferences by selecting the \"Layout\" option.";
            params.c = android.R.drawable.ic_dialog_info;
            alertBuilder.e("No", null);
            alertBuilder.g("Yes", new SliderWidget(results));
            ImageWidget dismissListener = new ImageWidget(lock, dialog);
            alertBuilder.a.o = dismissListener;
            Dialog alertDialog = alertBuilder.a();
            alertDialog.show();
            // results[0] keeps the shown dialog.
            results[0] = alertDialog;
        } else {
            results[1] = Boolean.TRUE;
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
