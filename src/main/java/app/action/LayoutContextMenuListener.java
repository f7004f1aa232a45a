/*
 * Builds the context menu of a layout row with one Install entry. Its click goes to the shared
 * LayoutMenuItemClickListener, which opens that layout's details as a plain click does.
 */
package app.action;

import android.view.ContextMenu;
import android.view.View;

/**
 * Context menu of the update manager's layout list.
 */
public final class LayoutContextMenuListener implements View.OnCreateContextMenuListener {
    public final LayoutMenuItemClickListener listener;

    public LayoutContextMenuListener(LayoutMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add("Install").setOnMenuItemClickListener(listener);
    }
}
