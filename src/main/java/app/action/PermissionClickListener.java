/*
 * Click handler chosen by mode. A nonzero mode asks, through PermissionHelper, for external
 * storage write permission on behalf of MainActivity. Mode 0 posts the credentials form's helper
 * action to the UI thread, then runs and clears the form's static pending callback under the form
 * class lock.
 */
package app.action;

import android.app.Activity;
import android.view.View;

import app.layout2.ScaledLayout;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.MainActivity;
import permission.PermissionHelper;

public final class PermissionClickListener implements View.OnClickListener {
    public PermissionClickListener(Activity activity, int i) {
        this.mode = i;
        this.owner = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            // The owner must be a MainActivity in this mode, or the cast fails.
            MainActivity activity = (MainActivity) this.owner;
            ScaledLayout rootView = MainActivity.rootView;
            PermissionHelper.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"});
            return;
        }
        AccountCredentialsForm form = (AccountCredentialsForm) this.owner;
        form.runOnUiThread(form.actionHelper);
        // A null pendingCallback (already run and cleared) is skipped.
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
