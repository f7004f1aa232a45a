/*
 * One click listener serves two buttons, picked by mode. Mode 2 moves the owner's pager back one
 * page. Any other mode treats the owner as the update manager and starts an install task for each
 * entry in the shown tab's list whose offered version is newer than the installed one.
 */
package listeners;

import android.os.AsyncTask;
import android.view.View;

import com.jalraren.mobile.SourcePageWizard;
import com.jalraren.mobile.UpdateManager;
import com.jalraren.mobile.UpdateTask;

import java.util.ArrayList;

/**
 * Mode 2: the wizard's previous button. Mode 3: the update manager's "update all" button, which
 * installs every newer version in the list of the shown tab (devices or firmware).
 */
public final class PrevButtonClickListener implements View.OnClickListener {
    public final Object owner;
    public final int mode;

    public PrevButtonClickListener(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        if (mode == 2) {
            SourcePageWizard wizard = (SourcePageWizard) owner;
            wizard.viewPager.setCurrentItem(wizard.viewPager.getCurrentItem() - 1);
            return;
        }
        UpdateManager manager = (UpdateManager) owner;
        // Tab 1 picks the device list; any other tab picks firmware.
        ArrayList list = manager.viewPager.getCurrentItem() == 1 ? UpdateManager.devicesList : UpdateManager.firmwaresList;
        // The shared static list stays locked for the whole loop. The tasks are only started here;
        // their work runs on the thread pool.
        synchronized (list) {
            for (Object o : list) {
                UpdateTask.UpdateInfo item = (UpdateTask.UpdateInfo) o;
                if (((long) item.versionMajor << 24 | item.versionMinor << 16 | item.versionMicro << 8 | item.versionBeta) > ((long) item.installedMajor << 24 | item.installedMinor << 16 | item.installedMicro << 8 | item.installedBeta)) {
                    UpdateTask task = new UpdateTask(manager);
                    task.action = "SEND_INSTALLUPDATE";
                    task.update = item;
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }
}
