/*
 * Handles a context-menu choice for a row of a GraceReciva applet. The row's ItemTag index becomes
 * the applet's focused playlist index. Item 1 sets flag 0x1000 and posts a ReceiverTask of kind 3
 * after 10 ms, item 2 only sets flag 0x2000, and any other id returns false so the click counts as
 * unhandled.
 */
package app.tasks;

import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.Applets.Impl.GraceReciva.ItemTag;
import com.jalraren.mobile.UIElements.AXTextView;

public final class MenuItemClickListener
implements MenuItem.OnMenuItemClickListener
{
    public final GraceReciva applet;
    public final AXTextView view;

    public MenuItemClickListener(GraceReciva applet, AXTextView view)
    {
        this.applet = applet;
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem)
    {
        GraceReciva localGraceReciva = this.applet;
        ItemTag localObject = (ItemTag) this.view.getTag();
        // The focused index is updated before the id is checked, so even an unhandled id changes
        // it. The view's tag must be an ItemTag.
        localGraceReciva.focusedPlaylistIndex = localObject.index;
        switch (menuItem.getItemId())
        {
        default:
            return false;
        case 1:
            localGraceReciva.pendingFlags |= 0x1000;
            localGraceReciva.postDelayed(new ReceiverTask(localGraceReciva, 3), 10);
            return true;
        case 2:
            localGraceReciva.pendingFlags |= 0x2000;
            return true;
        }
    }
}
