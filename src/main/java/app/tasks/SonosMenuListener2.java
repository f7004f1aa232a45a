/*
 * Handles menu clicks on a Sonos list row. It first stores the row tag's index as page1Index. Item
 * 1 then sets flag 0x1000 and posts action 6 after 10 ms, item 2 sets flag 0x2000, and any other
 * id returns false.
 */
package app.tasks;

import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

public final class SonosMenuListener2 implements MenuItem.OnMenuItemClickListener {
    public final Sonos sonos;
    public final AXTextView view;

    public SonosMenuListener2(Sonos sonos, AXTextView view) {
        this.sonos = sonos;
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        Sonos sonos = this.sonos;
        Object tag = this.view.getTag();
        Sonos.ItemTag itemTag = (Sonos.ItemTag) tag;
        // The index is stored even when the item id turns out not to be handled.
        sonos.page1Index = itemTag.index;
        int itemId = menuItem.getItemId();
        switch (itemId) {
            case 1:
                sonos.stateFlags |= 0x1000;
                sonos.postDelayed(new SonosActionRunnable(sonos, 6), 10);
                return true;
            case 2:
                sonos.stateFlags |= 0x2000;
                return true;
            default:
                return false;
        }
    }
}
