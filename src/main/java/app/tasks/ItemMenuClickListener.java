/*
 * Handles a choice from a Sonos browse row's context menu. It stores the row's index as the Sonos
 * focused index, then sets one stateFlags bit chosen by item id; for some ids it also posts a
 * follow-up task on the Sonos view after 10 ms. Container rows and single items read ids
 * differently, matching the two menus SonosContextMenuBuilder builds, so ids must change in both
 * places together. Unknown ids return false, leaving the event unconsumed.
 */
package app.tasks;

import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.UIElements.AXTextView;

public final class ItemMenuClickListener implements MenuItem.OnMenuItemClickListener {

    public final SonosBrowseParser applet;

    public final AXTextView view;

    public ItemMenuClickListener(SonosBrowseParser applet, AXTextView view) {
        this.applet = applet;
        this.view = view;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        SonosBrowseParser myApplet = this.applet;
        View view = this.view;
        // The tag is read from the view at click time, so the index reflects the row as it is when
        // the entry is chosen.
        myApplet.sonos.focusedIndex = ((Sonos.ItemTag) view.getTag()).index;
        if (((Sonos.ItemTag) view.getTag()).container) {
            int id = menuItem.getItemId();
            if (id == 1) {
                myApplet.sonos.stateFlags |= 0x40;
                // For containers, id 1 is add-to-playlist; DispatchTask2 with code 2 passes the
                // Sonos object's extraField2 to JalrarenHelper.handleLink.
                myApplet.sonos.postDelayed(new DispatchTask2(myApplet,2), 10);
                return true;
            } else if (id == 2) {
                myApplet.sonos.stateFlags|= 0x80;
                myApplet.sonos.postDelayed(new HolderTask(myApplet,1), 10);
                return true;
            } else if (id == 3) {
                myApplet.sonos.stateFlags |= 0x400;
                return true;
            } else if (id == 6) {
                myApplet.sonos.stateFlags |= 0x800;
                return true;
            }
            return false;
        } else {
            switch (menuItem.getItemId()) {
                // For items, id 1 is play now. Ids 3 and 4 set the same bits, 0x40 and 0x80, that
                // containers set for ids 1 and 2.
                case 1:
                    myApplet.sonos.stateFlags |= 0x20;
                    myApplet.sonos.postDelayed(new DispatchTask(myApplet,4), 10);
                    return true;
                case 2:
                    myApplet.sonos.stateFlags |= 0x100;
                    myApplet.sonos.postDelayed(new androidx.emoji2.text.l_2(myApplet,3),10);
                    return true;
                case 3:
                    myApplet.sonos.stateFlags |= 0x40;
                    myApplet.sonos.postDelayed(new androidx.emoji2.text.k_2(myApplet,6),10);
                    return true;
                case 4:
                    myApplet.sonos.stateFlags |= 0x80;
                    return true;
                case 5:
                    myApplet.sonos.stateFlags |= 0x400;
                    return true;
                case 6:
                    myApplet.sonos.stateFlags |= 0x800;
                    return true;
                default:
                    return false;
            }
        }
    }
}
