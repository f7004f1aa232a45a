/*
 * Handles a click in a way chosen by the action code, which also fixes what the target object must
 * be. Action 0 takes the credentials form and posts its actionHelper to the UI thread. It then
 * hands the typed user name and password, plus the premium and store-permanently checkbox states,
 * to the shared pending callback, which runs once and is cleared. Action 1 opens the preferences
 * screen from the main activity. Any other code dismisses the target as a dialog.
 */
package app.action;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.gallery.ImageGridFragment;
import app.layout2.ScaledLayout;
import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.Preferences;

public final class DialogClickListener implements View.OnClickListener {
   public final Object target;
   public final int action;

   public DialogClickListener(Object target, int action) {
      this.action = action;
      this.target = target;
   }

   @Override
   public final void onClick(View v) {
      switch (action) {
         case 0:
            // Hands the entered credentials to the waiting callback
            AccountCredentialsForm credentialsForm = (AccountCredentialsForm) target;
            credentialsForm.runOnUiThread(credentialsForm.actionHelper);
            // The lock on the form class guards the shared callback, which the other listeners
            // also clear under this lock, so it is consumed at most once. With none pending, the
            // entered values are dropped.
            synchronized (AccountCredentialsForm.class) {
               if (AccountCredentialsForm.pendingCallback != null) {
                  AccountCredentialsForm.pendingCallback
                     .withArgs(credentialsForm.usernameView.getText().toString(),
                        credentialsForm.passwordView.getText().toString(),
                        credentialsForm.isPremiumCheck.isChecked(),
                        credentialsForm.storePermanentlyCheck.isChecked())
                     .run();
                  AccountCredentialsForm.pendingCallback = null;
               }
            }
            break;
         case 1:
            MainActivity mainActivity = (MainActivity) target;
            ScaledLayout layout = MainActivity.rootView;
            mainActivity.getClass();
            mainActivity.startActivity(new Intent(mainActivity.getBaseContext(), Preferences.class));
            break;
         default:
            DialogInterface dialog = (DialogInterface) target;
            int flag = ImageGridFragment.DEFAULT_INDEX;
            dialog.dismiss();
            break;
      }
   }
}
