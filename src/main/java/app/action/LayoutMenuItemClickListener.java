package app.action;

import android.view.MenuItem;
import android.widget.AdapterView;

import com.jalraren.mobile.UpdateManager;

/**
 * "Install" in a layout's context menu: opens the layout's details as a click on it does.
 */
public final class LayoutMenuItemClickListener implements MenuItem.OnMenuItemClickListener {
    public final UpdateManager manager;

    public LayoutMenuItemClickListener(UpdateManager manager) {
        this.manager = manager;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        new LayoutItemClickListener(manager).onItemClick(null, info.targetView, info.position, info.id);
        return true;
    }
}
