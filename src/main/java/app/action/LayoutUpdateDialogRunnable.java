/*
 * Asks whether to switch to a new layout, reporting back through a shared results array and a
 * thread's monitor. With a live activity it hides any progress dialog, shows a Yes/No alert and
 * stores that alert in results[0]. With a finishing activity it sets results[1] to TRUE and
 * notifies the waiting thread at once.
 */
package app.action;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

import androidx.appcompat.app.AlertDialog;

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
        if (!activity.isFinishing()) {
            // The progress dialog may be null, in which case only the alert is shown.
            if (dialog != null) {
                dialog.hide();
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
            alertBuilder.setTitle("New layout available");
            alertBuilder.setMessage("The updated Lumora app includes a redesigned interface.\nWould you like to switch to it?\n\nYou can always change the interface in the app preferences by selecting the \"Layout\" option.");
            alertBuilder.setIcon(android.R.drawable.ic_dialog_info);
            alertBuilder.setNegativeButton("No", null);
            // No has no listener and only closes the alert, while Yes hands results to its
            // listener. Dismissal in any way goes to a listener holding the lock thread and the
            // progress dialog.
            alertBuilder.setPositiveButton("Yes", new SliderWidget(results));
            ImageWidget dismissListener = new ImageWidget(lock, dialog);
            alertBuilder.setOnDismissListener(dismissListener);
            Dialog alertDialog = alertBuilder.create();
            alertDialog.show();
            results[0] = alertDialog;
        } else {
            results[1] = Boolean.TRUE;
            synchronized (lock) {
                lock.notify();
            }
        }
    }
}
