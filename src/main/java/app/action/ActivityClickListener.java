/*
 * Click handler shared by two screens and chosen by the mode given at construction. A nonzero mode
 * casts the owner to MainActivity and opens its start dialog. Mode 0 casts it to
 * AccountCredentialsForm, posts the form's helper action to the UI thread, then runs and clears
 * the form's static pending callback.
 */
package app.action;

import android.app.Activity;
import android.view.View;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.MainActivity;

import app.layout2.ScaledLayout;

public final class ActivityClickListener implements View.OnClickListener {
    public ActivityClickListener(Activity activity, int i) {
        this.mode = i;
        this.owner = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            MainActivity activity = (MainActivity) this.owner;
            ScaledLayout rootView = MainActivity.rootView;
            activity.showStartDialog(true);
            return;
        }
        AccountCredentialsForm form = (AccountCredentialsForm) this.owner;
        form.runOnUiThread(form.actionHelper);
        // Running and clearing happen under one lock on the form class, which the other listeners
        // doing the same step also take, so one callback instance cannot be run twice through
        // them.
        synchronized (AccountCredentialsForm.class) {
            if (AccountCredentialsForm.pendingCallback != null) {
                AccountCredentialsForm.pendingCallback.run();
                AccountCredentialsForm.pendingCallback = null;
            }
        }
    }

    public final int mode;

    public final Activity owner;
}
