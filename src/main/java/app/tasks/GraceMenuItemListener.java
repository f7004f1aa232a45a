/*
 * Handles a context menu choice for one row of the receiver applet. It records the row's tag index
 * as focusedIndex. Then, depending on whether the tag marks a container and on the menu item id,
 * it ORs one bit into menuFlags and for some choices posts a task to run 10 ms later. The kind 0
 * branch and the branch for all other kinds set the same bits and post the same task classes,
 * differing only in each task's argument. The method returns true when an id is handled and false
 * otherwise.
 */
package app.tasks;

import android.view.MenuItem;

import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.UIElements.AXTextView;

public final class GraceMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final AXTextView view;
    public final int kind;
    public final GraceReciva reciva;

    public GraceMenuItemListener(GraceReciva graceReciva, AXTextView aXTextView, int i) {
        this.kind = i;
        this.reciva = graceReciva;
        this.view = aXTextView;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int i = this.kind;
        switch (i) {
            case 0:
                GraceReciva graceReciva = this.reciva;
                AXTextView aXTextView = this.view;
                // The view's tag must be an ItemTag, or these casts throw.
                graceReciva.focusedIndex = ((GraceReciva.ItemTag) aXTextView.getTag()).index;
                // Container rows accept ids 1, 2, 3 and 6. Ids 4, 5 and any other id return false,
                // with only focusedIndex changed.
                if (((GraceReciva.ItemTag) aXTextView.getTag()).isContainer) {
                    switch (menuItem.getItemId()) {
                        case 1:
                            // Bits 64 and 128 are shared by container and item rows but come from
                            // different ids. For containers id 1 sets 64 and id 2 sets 128; for
                            // item rows ids 3 and 4 do.
                            graceReciva.menuFlags |= 64;
                            graceReciva.postDelayed(new GraceReceiverTask(graceReciva, 2), 10);
                            return true;
                        case 2:
                            graceReciva.menuFlags |= 128;
                            graceReciva.postDelayed(new RendererTask(graceReciva, 2), 10);
                            return true;
                        case 3:
                            // Choices that set 1024 or 2048 only set the bit and post nothing.
                            graceReciva.menuFlags |= 1024;
                            return true;
                        case 4:
                        case 5:
                        default:
                            return false;
                        case 6:
                            graceReciva.menuFlags |= 2048;
                            return true;
                    }
                } else {
                    // Item rows accept ids 1 to 6, and id 2 sets bit 256 without posting a task.
                    switch (menuItem.getItemId()) {
                        case 1:
                            graceReciva.menuFlags |= 32;
                            graceReciva.postDelayed(new GraceActionTask(graceReciva, 2), 10);
                            return true;
                        case 2:
                            graceReciva.menuFlags |= 256;
                            return true;
                        case 3:
                            graceReciva.menuFlags |= 64;
                            graceReciva.postDelayed(new ReceiverTask2(graceReciva, 2), 10);
                            return true;
                        case 4:
                            graceReciva.menuFlags |= 128;
                            graceReciva.postDelayed(new ReceiverTask3(graceReciva, 4), 10);
                            return true;
                        case 5:
                            graceReciva.menuFlags |= 1024;
                            return true;
                        case 6:
                            graceReciva.menuFlags |= 2048;
                            return true;
                        default:
                            return false;
                    }
                }
            // Both kind 0 inner switches return in every case, so that branch never falls through
            // to here. Every kind other than 0 lands here and repeats the same logic, with task
            // arguments 3, 3, 3, 3 and 5 in place of 2, 2, 2, 2 and 4.
            default:
                GraceReciva graceReciva2 = this.reciva;
                AXTextView aXTextView2 = this.view;
                graceReciva2.focusedIndex = ((GraceReciva.ItemTag) aXTextView2.getTag()).index;
                if (((GraceReciva.ItemTag) aXTextView2.getTag()).isContainer) {
                    switch (menuItem.getItemId()) {
                        case 1:
                            graceReciva2.menuFlags |= 64;
                            graceReciva2.postDelayed(new GraceReceiverTask(graceReciva2, 3), 10);
                            return true;
                        case 2:
                            graceReciva2.menuFlags |= 128;
                            graceReciva2.postDelayed(new RendererTask(graceReciva2, 3), 10);
                            return true;
                        case 3:
                            graceReciva2.menuFlags |= 1024;
                            return true;
                        case 4:
                        case 5:
                        default:
                            return false;
                        case 6:
                            graceReciva2.menuFlags |= 2048;
                            return true;
                    }
                } else {
                    switch (menuItem.getItemId()) {
                        case 1:
                            graceReciva2.menuFlags |= 32;
                            graceReciva2.postDelayed(new GraceActionTask(graceReciva2, 3), 10);
                            return true;
                        case 2:
                            graceReciva2.menuFlags |= 256;
                            return true;
                        case 3:
                            graceReciva2.menuFlags |= 64;
                            graceReciva2.postDelayed(new ReceiverTask2(graceReciva2, 3), 10);
                            return true;
                        case 4:
                            graceReciva2.menuFlags |= 128;
                            graceReciva2.postDelayed(new ReceiverTask3(graceReciva2, 5), 10);
                            return true;
                        case 5:
                            graceReciva2.menuFlags |= 1024;
                            return true;
                        case 6:
                            graceReciva2.menuFlags |= 2048;
                            return true;
                        default:
                            return false;
                    }
                }
        }
    }
}
