/*
 * Kind 0 serves plain items. Kind 1 checks whether the tag marks a container and uses a separate
 * id list for each case. Any other kind sets its bit only for some sourceType values. Kinds 0 and
 * 1 return true for handled ids and false otherwise, while the last menu always returns false.
 */
package app.tasks;

import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

/**
 * Three context menus, chosen by kind. Each click first stores the tagged view's index in
 * focusedIndex. Handled ids OR a bit into stateFlags, which this class never clears. Some ids
 * also post a runnable 10 ms later.
 */
public final class SonosMenuListener implements MenuItem.OnMenuItemClickListener {
    /**
     * Set at construction. 0 and 1 pick their own menus, and every other value shares the last
     * one.
     */
    public final int kind;
    public final AXTextView view;
    public final Sonos sonos;

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        switch (kind) {
            case 0: {
                Sonos sonos = this.sonos;
                View view = this.view;
                byte[] marker = Sonos.axrMarker;
                // The view's tag must be a Sonos.ItemTag, or the cast throws.
                sonos.focusedIndex = ((Sonos.ItemTag) view.getTag()).index;

                switch (item.getItemId()) {
                    case 1:
                        // 0x1 << 5 is 32, so flags of 0 become 32; SonosActionRunnable kind 3 then
                        // runs 10 ms later.
                        sonos.stateFlags |= (0x1 << 5);
                        sonos.postDelayed(new SonosActionRunnable(sonos, 3), 10);
                        return true;

                    case 2:
                        sonos.stateFlags |= (0x1 << 10);
                        return true;

                    default:
                        return false;
                }
            }
            case 1: {
                Sonos sonos = this.sonos;
                View view = this.view;
                sonos.focusedIndex = ((Sonos.ItemTag) view.getTag()).index;

                // Non-container entries handle ids 1 to 6. Containers handle 1, 2, 3 and 6, so ids
                // 4 and 5 reach the default and return false.
                if (!((Sonos.ItemTag) view.getTag()).container) {
                    switch (item.getItemId()) {
                        case 1:
                            sonos.stateFlags |= (0x1 << 5);
                            sonos.postDelayed(new SonosViewTask2(sonos, 5), 10);
                            return true;

                        case 2:
                            sonos.stateFlags |= (0x1 << 8);
                            return true;

                        case 3:
                            sonos.stateFlags = (0x1 << 6) | sonos.stateFlags;
                            sonos.postDelayed(new SonosActionRunnable(sonos, 5), 10);
                            return true;

                        case 4:
                            sonos.stateFlags = (0x1 << 7) | sonos.stateFlags;
                            sonos.postDelayed(new SonosUpdater(sonos, 3), 10);
                            return true;

                        case 5:
                            sonos.stateFlags |= (0x1 << 10);
                            return true;

                        case 6:
                            sonos.stateFlags |= (0x1 << 11);
                            return true;

                        default:
                            return false;
                    }
                } else {
                    // Here id 1 sets bit 6 and id 2 sets bit 7, unlike the same ids above, and
                    // each posts its own task.
                    switch (item.getItemId()) {
                        case 1:
                            sonos.stateFlags |= (0x1 << 6);
                            sonos.postDelayed(new SonosTask2(sonos, 6), 10);
                            return true;

                        case 2:
                            sonos.stateFlags |= (0x1 << 7);
                            sonos.postDelayed(new SonosActionTask(sonos, 6), 10);
                            return true;

                        case 3:
                            sonos.stateFlags |= (0x1 << 10);
                            return true;

                        case 6:
                            sonos.stateFlags |= (0x1 << 11);
                            return true;

                        default:
                            return false;
                    }
                }
            }

            default: {
                Sonos sonos = this.sonos;
                sonos.focusedIndex = ((Sonos.ItemTag) this.view.getTag()).index;

                // i holds the bit for the chosen id: 32, 256, 64, 128 or 1024, which are bits 5,
                // 8, 6, 7 and 10. An unknown id leaves it 0.
                int i = 0;
                switch (item.getItemId()) {
                    case 1:
                        i = 32;
                        // The runnable is posted here regardless of sourceType, so it runs even
                        // when no bit is set below.
                        sonos.postDelayed(new SonosTask2(sonos, 7), 10);
                        break;

                    case 2:
                        i = 1 << 8;
                        break;

                    case 3:
                        i = 64;
                        sonos.postDelayed(new SonosActionTask(sonos, 7), 10);
                        break;

                    case 4:
                        i = 128;
                        sonos.postDelayed(new SonosViewTask2(sonos, 6), 10);
                        break;

                    case 5:
                        i = 1 << 10;
                        break;
                }

                if (i > 0) {
                    // Only source types 1, 3 and 4 get the bit; any other type leaves stateFlags
                    // unchanged.
                    switch (sonos.sourceType) {
                        case 1:
                            sonos.stateFlags = sonos.stateFlags | i;
                            break;

                        case 3:
                            sonos.stateFlags = sonos.stateFlags | i;
                            break;

                        case 4:
                            sonos.stateFlags = sonos.stateFlags | i;
                            break;
                    }
                }
                // False is returned even for handled ids.
                return false;
            }
        }
    }

    public SonosMenuListener(Sonos sonos, AXTextView view, int kind) {
        this.kind = kind;
        this.sonos = sonos;
        this.view = view;
    }
}
