package tasks;

import android.os.AsyncTask;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalraren.mobile.UpdateManager;
import com.jalraren.mobile.UpdateTask;

/**
 * Pull to refresh in the update manager: broadcasts GET_UPDATE to the devices on the LAN again.
 * Their replies arrive in the lists while the discovery runs.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    public final UpdateManager manager;
    public final SwipeRefreshLayout refreshLayout;

    public RefreshListener(UpdateManager manager, SwipeRefreshLayout refreshLayout) {
        this.manager = manager;
        this.refreshLayout = refreshLayout;
    }

    @Override
    public final void onRefresh() {
        UpdateTask task = new UpdateTask(manager);
        task.action = "SEND_GETUPDATE";
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        refreshLayout.setRefreshing(false);
    }
}
