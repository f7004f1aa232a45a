/*
 * Builds the long-press menu for a Sonos browse row. The pressed row is highlighted with
 * containerCache, the previously highlighted row on the same page is unhighlighted, and page1Index
 * moves to the row's tag index. A click sound plays, and two items are added under a header taken
 * from the row's text. Both items go to the same listener, which tells them apart by item ids 1
 * and 2.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

import app.applet.PageHostView;

/** Long-press context menu on a Sonos row — adds "Play now" and "Remove from
 *  playlist" items.
 */
public final class SonosContextMenu implements View.OnCreateContextMenuListener {
    public final Sonos sonos;
    public final MenuItem.OnMenuItemClickListener listener;

    public SonosContextMenu(Sonos sonos, MenuItem.OnMenuItemClickListener listener) {
        this.sonos = sonos;
        this.listener = listener;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        Sonos sonos = this.sonos;
        MenuItem.OnMenuItemClickListener listener = this.listener;
        AXTextView view2 = (AXTextView) view;
        byte[] axrMarker = Sonos.axrMarker;
        PageHostView.SlidingPageView page1 = sonos.findBrowseParent(view2);
        view2.setPressed(false);
        // Stops the scroll view from taking over the touch while the menu opens.
        page1.scrollView.requestDisallowInterceptTouchEvent(true);
        sonos.highlightView(view2, sonos.containerCache);
        AXTextView c = (AXTextView) page1.scrollView.layout.getChildAt(sonos.page1Index);
        // The old row is skipped when it is the pressed one, so a repeat long-press on the same
        // row leaves it highlighted.
        if (c != null && c != view2) {
            sonos.unhighlightView(c, sonos.containerCache);
        }
        sonos.page1Index = ((Sonos.ItemTag) view2.getTag()).index;
        // Sound priority: the Sonos label if set, else the host's clickSound setting, else the
        // default click when sounds are enabled.
        String str = sonos.label;
        if (str != null) {
            JalrarenHelper.SoundPlayer.playSound(str);
        } else if (sonos.thread.settings.host.clickSound != null) {
            String group = null;
            Matcher matcher = JalrarenHelper.pattern.matcher(sonos.thread.settings.host.clickSound);
            if (matcher != null) {
                // Keeps group 1 of the last match; with no match, null is passed to playSound.
                while (matcher.find()) {
                    group = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(group);
            }
        } else if (JalrarenHelper.sounds) {
            JalrarenHelper.SoundPlayer.playClickSound();
        }
        contextMenu.setHeaderTitle(view2.getText());
        contextMenu.add(0, 1, 1, sonos.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(listener);
        contextMenu.add(0, 2, 2, sonos.thread.context.getString(R.string.remove_from_playlist)).setOnMenuItemClickListener(listener);
    }
}
