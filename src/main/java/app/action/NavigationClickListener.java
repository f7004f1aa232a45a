/*
 * Click handler for three owners, chosen by mode. Mode 0 runs and clears the credentials form's
 * static pending callback and then posts its helper action, the reverse of the order in the other
 * credential listeners. Mode 1 prepares storage and starts the main activity's page loader. Any
 * other mode moves a wizard forward or opens its confirm dialog.
 */
package app.action;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.device.ChainableRunnable;

import com.jalraren.mobile.AccountCredentialsForm;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.SourcePageWizard;

public final class NavigationClickListener implements View.OnClickListener {
    public NavigationClickListener(Activity activity, int i) {
        this.mode = i;
        this.owner = activity;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        if (mode != 0) {
            if (mode != 1) {
                SourcePageWizard wizard = (SourcePageWizard) this.owner;
                // A page index equal to the step count opens the confirm dialog, e.g. page 3 of a
                // 3-step wizard. Review mode jumps to the pager's last page; otherwise the pager
                // advances by one.
                if (wizard.viewPager.getCurrentItem() == wizard.steps.size()) {
                    ConfirmSubmitDialogFragment dialog = new ConfirmSubmitDialogFragment(wizard);
                    dialog.show(wizard.getSupportFragmentManager(), "place_order_dialog");
                } else if (wizard.reviewMode) {
                    wizard.viewPager.setCurrentItem(wizard.pagerAdapter.getCount() - 1);
                } else {
                    ViewPager viewPager = wizard.viewPager;
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
                return;
            }
            MainActivity activity = (MainActivity) this.owner;
            boolean restart = false;
            // Setup runs only while storageReady is false, and restart records that this click ran
            // it. A failed setup ends the click with nothing shown.
            if (!activity.storageReady) {
                activity.storageReady = JalrarenHelper.initStorage(activity);
                restart = true;
            }
            if (activity.storageReady) {
                JalrarenHelper.setMainActivity(activity);
                activity.showLoading();
                activity.setupRootView();
                MainActivity.PageLoaderThread loader = activity.new PageLoaderThread();
                loader.forceRestart = restart;
                // 10 is Thread.MAX_PRIORITY.
                loader.setPriority(10);
                loader.start();
                return;
            }
            return;
        }
        AccountCredentialsForm form = (AccountCredentialsForm) this.owner;
        ChainableRunnable callback = AccountCredentialsForm.pendingCallback;
        synchronized (AccountCredentialsForm.class) {
            if (AccountCredentialsForm.pendingCallback != null) {
                AccountCredentialsForm.pendingCallback.run();
                AccountCredentialsForm.pendingCallback = null;
            }
        }
        form.runOnUiThread(form.actionHelper);
    }

    public final int mode;

    public final Activity owner;
}
