/*
 * Dialog dismiss listener that runs the Runnable given at construction each time the dialog
 * reports a dismiss, and does nothing when that Runnable is null.
 */
package app.layout;

import android.content.DialogInterface;

public final class DismissAction implements DialogInterface.OnDismissListener {
    public final Runnable action;

    public DismissAction(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        if (this.action != null) {
            this.action.run();
        }
    }
}
