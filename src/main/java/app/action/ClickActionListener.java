/*
 * Handles a click in one of two ways, chosen by the action code given at construction. Action 0
 * expects the credentials form: it runs the form's shared pending callback with true, clears it,
 * then posts the form's actionHelper to the UI thread. Any other code expects the main activity:
 * it prepares storage if needed. Once storage is ready, it registers the activity, shows loading,
 * builds the root view and starts a page loader thread.
 */
package app.action;

import android.app.Activity;
import android.view.View;

import app.device.ChainableRunnable;
import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

public final class ClickActionListener implements View.OnClickListener {
   public final Activity activity;
   public final int action;

   public ClickActionListener(Activity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      switch (action) {
         case 0:
            AccountCredentialsForm credentialsForm = (AccountCredentialsForm) activity;
            ChainableRunnable pendingCallback = AccountCredentialsForm.pendingCallback;
            credentialsForm.getClass();
            // The callback runs with true and is cleared under the class lock, so it fires once; a
            // second click finds null and skips it.
            synchronized (AccountCredentialsForm.class) {
               if (AccountCredentialsForm.pendingCallback != null) {
                  AccountCredentialsForm.pendingCallback.withArgs(true).run();
                  AccountCredentialsForm.pendingCallback = null;
               }
            }
            credentialsForm.runOnUiThread(credentialsForm.actionHelper);
            break;
         default:
            MainActivity mainActivity = (MainActivity) activity;
            boolean startThread = false;
            if (!mainActivity.storageReady) {
               // A failed init leaves storageReady false, so nothing below runs and the next click
               // tries the init again.
               mainActivity.storageReady = JalrarenHelper.initStorage(mainActivity);
               startThread = true;
            }
            if (mainActivity.storageReady) {
               JalrarenHelper.setMainActivity(mainActivity);
               mainActivity.showLoading();
               mainActivity.setupRootView();
               MainActivity.PageLoaderThread thread = mainActivity.new PageLoaderThread();
               // forceRestart is true only on the click that performed the storage init; later
               // clicks start the loader with false.
               thread.forceRestart = startThread;
               // Priority 10 is Thread.MAX_PRIORITY.
               thread.setPriority(10);
               thread.start();
            }
            break;
      }
   }
}
