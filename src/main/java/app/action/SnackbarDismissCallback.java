/*
 * Snackbar callback that, on dismissal, unregisters itself so it fires once and then runs the
 * stored action. It clears the activity's currentSnackbar only if that still refers to this
 * snackbar, leaving a newer one tracked. The action runs while currentSnackbar may still point at
 * the dismissed bar.
 */
package app.action;

import com.jalraren.mobile.MainActivity;
import com.google.android.material.snackbar.Snackbar;

public final class SnackbarDismissCallback extends Snackbar.Callback {
    public SnackbarDismissCallback(MainActivity activity, Runnable action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public final void onDismissed(Snackbar transientBottomBar, int event) {
        Snackbar snackbar = (Snackbar) transientBottomBar;
        snackbar.removeCallback(this);
        this.action.run();
        MainActivity activity = this.activity;
        if (snackbar == activity.currentSnackbar) {
            activity.currentSnackbar = null;
        }
    }

    public final MainActivity activity;
    public final Runnable action;
}
