/*
 * Carries out follow-up work on whichever object it was given. For a loader result, it dismisses
 * the progress view and acts only if the main activity is initialized. On success, it may size and
 * show the session's layout, then switches scenes, sends text replies and may check for updates.
 * On failure, it shows the start dialog or the no-config screen instead.
 */
package app.action;

import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import app.device.TextReply;
import app.layout.Page2;
import app.layout2.ScaledLayout;
import app.logging.LogHandler;
import com.google.firebase.installations.FirebaseInstallations;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;

import java.util.List;

/**
 * Action 0 expects a PageLoaderThread and treats flag as success. Any other action expects a
 * FirebaseInstallations and treats flag as forcing a refresh.
 */
public final class ScreenUpdateTask implements Runnable {
   public final int action;
   public final Object target;
   public final boolean flag;

   public ScreenUpdateTask(Object target, boolean flag, int action) {
      this.action = action;
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final void run() {
      switch (action) {
         case 0:
            handleRunnable(target, flag);
            break;
         default:
            handleTask(target, flag);
            break;
      }
   }

   // Applies the loaded layout to the screen, or shows the start or no-config screen on failure.
   private static void handleRunnable(Object target, boolean flag) {
      MainActivity.PageLoaderThread thread = (MainActivity.PageLoaderThread) target;
      boolean success = flag;
      MainActivity mainActivity = thread.outer;
      ScaledLayout layout = MainActivity.rootView;
      mainActivity.dismissProgress();
      // If the activity is not initialized, the progress view is dismissed and nothing else
      // happens, whatever the result.
      if (MainActivity.initialized) {
         if (success) {
            mainActivity = thread.outer;
            mainActivity.isBusy = false;
            // Sizing, orientation and page loading need a session whose pending flag is clear;
            // otherwise only the steps after this block run.
            if (JalrarenHelper.session != null && !JalrarenHelper.pendingFlag) {
               mainActivity.isLandscape = mainActivity.getResources().getConfiguration().orientation == 2;
               LayoutInfo info = JalrarenHelper.session.sessionHandle;
               int orientation = info.orientation;
               int width;
               int height;
               // Code -1 uses the content view size. Code 0, or code 2 in portrait, uses hSize by vSize;
               // anything else swaps them. With hSize=1920 and vSize=1080, code 2 gives 1920x1080 in
               // portrait and 1080x1920 in landscape.
               if (orientation == -1) {
                  View view = mainActivity.getWindow().findViewById(android.R.id.content);
                  width = view.getWidth();
                  height = view.getHeight();
               } else if (orientation == 0 || !mainActivity.isLandscape && orientation == 2) {
                  width = info.hSize;
                  height = info.vSize;
               } else {
                  width = info.vSize;
                  height = info.hSize;
               }
               layout = MainActivity.rootView;
               layout.width = width;
               layout.height = height;
               layout.metrics = info;
               // Window flags are touched only on API 19 and later. Immersive flags are set when
               // both the checkbox preference and the layout's immersive flag are on; otherwise
               // the listed window flags are cleared.
               if (Build.VERSION.SDK_INT >= 19) {
                  if (JalrarenHelper.checkboxPref && info.immersive) {
                     mainActivity.getWindow().getDecorView().setSystemUiVisibility(5890);
                  } else {
                     mainActivity.getWindow().clearFlags(201326592);
                  }
               }
               // The requested orientation depends on the layout code (0, 1 or 2) and on whether
               // the system auto-rotate setting reads 1, with 0 used when it is unset. Any other
               // code leaves the request unchanged.
               orientation = info.orientation;
               if (orientation == 0) {
                  if (Settings.System.getInt(mainActivity.getContentResolver(), "accelerometer_rotation", 0) == 1) {
                     mainActivity.setRequestedOrientation(7);
                  } else {
                     mainActivity.setRequestedOrientation(1);
                  }
               } else if (orientation == 1) {
                  if (Settings.System.getInt(mainActivity.getContentResolver(), "accelerometer_rotation", 0) == 1) {
                     mainActivity.setRequestedOrientation(6);
                  } else {
                     mainActivity.setRequestedOrientation(0);
                  }
               } else if (orientation == 2) {
                  if (Settings.System.getInt(mainActivity.getContentResolver(), "accelerometer_rotation", 0) == 1) {
                     mainActivity.setRequestedOrientation(10);
                  } else {
                     mainActivity.setRequestedOrientation(2);
                  }
               }
               // An index of -1 is replaced by the layout's home page; any other index is kept
               // across reloads.
               if (mainActivity.pageIndex == -1) {
                  mainActivity.pageIndex = info.homePage;
               }
               mainActivity.loadPage(mainActivity.pageIndex, true, 0, null);
               byte renderMode = JalrarenHelper.mode;
               // The demo tour runs only for render modes 2 and 3, and only when the layout index
               // is 3; otherwise those modes log a warning. The tour disables the root view and
               // starts hints from step and index 0.
               if (renderMode == 2 || renderMode == 3) {
                  if (JalrarenHelper.layoutIndex != 3) {
                     LogHandler.logWarning("MainActivity", "Attempted to run demo tour in unsupported configuration!");
                  } else {
                     MainActivity.rootView.setEnabled(false);
                     mainActivity.tourStep = 0;
                     mainActivity.tourIndex = 0;
                     mainActivity.showNextHint(mainActivity.buildHints());
                  }
               }
            }

            // These steps run on every successful result, even when no layout was applied above.
            mainActivity = thread.outer;
            mainActivity.dialogPending = false;
            Page2 currentPage = mainActivity.currentPage;
            if (currentPage != null) {
               // With no current page there is no scene transition.
               TransitionManager.go(new Scene(MainActivity.rootView, currentPage.detach), null);
            }

            AppState session = JalrarenHelper.session;
            if (session != null) {
               List<TextReply> replies = session.textReplies;
               if (replies != null) {
                  // Each text reply of the session sends its request; a null list is skipped.
                  for (TextReply reply : replies) {
                     reply.sendRequest();
                  }
               }
            }

            if (JalrarenHelper.updateCheck) {
               thread.outer.checkForUpdates();
            }
         } else {
            mainActivity = thread.outer;
            // Both fallback screens are shown with false.
            if (JalrarenHelper.nightfallPending) {
               mainActivity.showStartDialog(false);
            } else {
               mainActivity.showNoConfig(false);
            }
         }
      }

   }

   // Refreshes the stored installation entry (FirebaseInstallations' registration or refresh, which
   // notifies its listeners or reports the failure).
   private static void handleTask(Object target, boolean flag) {
      ((FirebaseInstallations) target).getToken(flag);
   }
}
