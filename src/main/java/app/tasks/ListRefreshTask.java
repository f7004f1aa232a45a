/*
 * Does one of two jobs, picked by which constructor built the task. The page constructor sets mode
 * 0, which moves the selection highlight in a media player's list page and flags the player for an
 * update. The UpdateManager constructor sets mode 1, which moves an update entry to the end of the
 * shared list for its type and refreshes that list's adapter. The fields are typed Object and cast
 * back in run, so target, item and position mean different things in each mode.
 */
package app.tasks;

import app.applet.PageHostView;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayerSelectListener;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobile.UpdateManager;
import com.jalraren.mobile.UpdateTask;

import java.util.ArrayList;

public final class ListRefreshTask implements Runnable {
    public final int mode;
    public final Object target;
    public final Object item;
    /**
     * In mode 0, the row index to select. In mode 1, the list type: 1 for layouts, 2 for devices,
     * 3 for firmwares.
     */
    public final int position;

    public ListRefreshTask(UpdateManager manager, int position, UpdateTask.UpdateInfo update) {
        this.mode = 1;
        this.target = manager;
        this.position = position;
        this.item = update;
    }

    public ListRefreshTask(JalrarenMediaPlayerSelectListener listener, PageHostView.SlidingPageView page, int index) {
        this.mode = 0;
        this.target = listener;
        this.item = page;
        this.position = index;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                JalrarenMediaPlayerSelectListener listener = (JalrarenMediaPlayerSelectListener) target;
                PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) item;
                int index = position;

                // Both row lookups are null-checked, so a missing old or new row is skipped and
                // the other row is still restyled.
                AXTextView previousHighlight = page.getTextViewAt(listener.player.currentScrollIndex);
                if (previousHighlight != null) {
                    listener.player.applyUnselectedStyle(previousHighlight);
                }

                AXTextView newHighlight = page.getTextViewAt(index);
                if (newHighlight != null) {
                    listener.player.applySelectedStyle(newHighlight);
                }

                JalrarenMediaPlayer player = listener.player;
                // The index is stored after restyling, so the next run unhighlights this row. The
                // two flag bits are ORed in, and the other bits are left as they were.
                player.currentScrollIndex = index;
                player.stateFlags |= 0x80000000;
                player.updateFlags |= 0x100;
                break;
            }

            default: {
                UpdateManager manager = (UpdateManager) target;
                int type = position;
                UpdateTask.UpdateInfo info = (UpdateTask.UpdateInfo) item;

                // Move the entry to the end of the list matching its type
                switch (type) {
                    case 1: {
                        // An entry without the field this type needs is ignored. The early return
                        // also skips the adapter notification below.
                        if (info.guid == null) {
                            return;
                        }
                        ArrayList list = UpdateManager.layoutsList;
                        synchronized (list) {
                            // ArrayList.remove drops only the first equal entry, and add then
                            // appends the entry. An entry that was already present ends up last;
                            // one that was absent is simply appended. Holding the lock across both
                            // steps keeps other users of this static list from seeing it with the
                            // entry missing.
                            list.remove(info);
                            list.add(info);
                        }
                        break;
                    }

                    case 2: {
                        if (info.address == null) {
                            return;
                        }
                        ArrayList list = UpdateManager.devicesList;
                        synchronized (list) {
                            list.remove(info);
                            list.add(info);
                        }
                        break;
                    }

                    case 3: {
                        if (!info.isUpdate) {
                            return;
                        }
                        ArrayList list = UpdateManager.firmwaresList;
                        synchronized (list) {
                            list.remove(info);
                            list.add(info);
                        }
                        break;
                    }

                    // A type outside 1 to 3 changes no list and notifies no adapter.
                    default:
                        break;
                }

                // This runs only after the list was changed, because the guards above return
                // early. It runs outside the lock.
                switch (type) {
                    case 1:
                        manager.layoutAdapter.notifyDataSetChanged();
                        break;

                    case 2:
                        manager.deviceAdapter.notifyDataSetChanged();
                        break;

                    case 3:
                        manager.firmwareAdapter.notifyDataSetChanged();
                        break;

                    default:
                        break;
                }
                break;
            }
        }
    }
}
