/*
 * Handles a click in a way chosen by the action code, which fixes the activity's type. Action 0
 * expects the credentials form: it posts the form's actionHelper to the UI thread. It then runs
 * the shared pending callback with no arguments and clears it under the form class lock. Any other
 * code expects the main activity and works on its no-Wi-Fi layout.
 */
package app.action;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.layout2.ScaledLayout;
import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobileapp.R;

public final class WifiEnableClickListener implements View.OnClickListener {
   public final Activity activity;
   public final int action;

   public WifiEnableClickListener(Activity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void onClick(View v) {
      switch (action) {
         case 0:
            AccountCredentialsForm credentialsForm = (AccountCredentialsForm) activity;
            credentialsForm.runOnUiThread(credentialsForm.actionHelper);
            // The same class lock guards the callback in the other listeners, so it runs at most
            // once; with none pending, the click only posts the helper.
            synchronized (AccountCredentialsForm.class) {
               if (AccountCredentialsForm.pendingCallback != null) {
                  AccountCredentialsForm.pendingCallback.run();
                  AccountCredentialsForm.pendingCallback = null;
               }
            }
            break;
         default:
            // Turns Wi-Fi on and shows a spinner in place of the enable button
            MainActivity mainActivity = (MainActivity) activity;
            ScaledLayout layout = MainActivity.rootView;
            WifiManager wifiManager = (WifiManager) mainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A null Wi-Fi service skips the enable call, but the spinner is still added and the
            // button still hidden.
            if (wifiManager != null) {
               wifiManager.setWifiEnabled(true);
            }
            ViewGroup container = (ViewGroup) mainActivity.findViewById(R.id.no_wifi_layout);
            ProgressBar progressBar = new ProgressBar(mainActivity);
            // -2 is WRAP_CONTENT and rule 13 centers the spinner in its parent; the wrapper row
            // uses -1, MATCH_PARENT, for its width.
            RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(-2, -2);
            RelativeLayout layoutWrapper = new RelativeLayout(mainActivity);
            progressBar.setIndeterminate(true);
            progressParams.addRule(13);
            progressBar.setLayoutParams(progressParams);
            layoutWrapper.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
            layoutWrapper.addView(progressBar);
            container.addView(layoutWrapper);
            // Visibility 8 is View.GONE, so the button no longer takes up space.
            mainActivity.findViewById(R.id.btnEnableWifi).setVisibility(8);
            break;
      }
   }
}
