/*
 * Handles the Sonos row context menu and records the row's index as focused. Item id 1 sets flag
 * 0x20 and posts a SonosUpdater with code 4 after 10 ms. Id 2 sets flag 0x400. Only those two ids
 * return true, so the menu system can pass other ids on.
 */
package app.tasks;

import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

public final class SonosMenuClickListener implements MenuItem.OnMenuItemClickListener {
    public final Sonos sonos;
    public final AXTextView view;

    public SonosMenuClickListener(Sonos sonos, AXTextView view) {
        this.sonos = sonos;
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Sonos sonos2 = this.sonos;
        // Updated for every item id, including those not handled here.
        sonos2.focusedIndex = ((Sonos.ItemTag) this.view.getTag()).index;
        boolean z = true;
        int itemId = menuItem.getItemId();
        if (itemId != 1) {
            if (itemId != 2) {
                z = false;
            } else {
                sonos2.stateFlags |= 0x400;
            }
        } else {
            sonos2.stateFlags |= 0x20;
            sonos2.postDelayed(new SonosUpdater(sonos2, 4), 10);
        }
        return z;
    }
}
