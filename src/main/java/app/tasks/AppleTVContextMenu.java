/*
 * Builds the long-press menu for one playlist row of the AppleTV applet. It moves the highlight
 * from the row at the owner's currentIndex to the pressed row, stores this item's index as the new
 * currentIndex, and plays a feedback sound. It then adds two entries that report to one shared
 * click listener. currentIndex is read to find the old row before it is overwritten, so by the
 * time either entry can be picked it already points at this row.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView;

import java.util.regex.Matcher;

public final class AppleTVContextMenu
implements View.OnCreateContextMenuListener {

    public final AppleTV owner;

    public final PageHostView.SlidingPageView holder;

    public final AppleTV.PlaylistItem item;

    /**
     * Shared by both entries; the listener tells them apart by item ids 1 and 2.
     */
    public final MenuItem.OnMenuItemClickListener menuListener;

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        final AppleTV owner = this.owner;
        final PageHostView.SlidingPageView slidingPageView = this.holder;
        final AppleTV.PlaylistItem playlistItem = this.item;
        final MenuItem.OnMenuItemClickListener menuListener = this.menuListener;
        final AXTextView textView = (AXTextView)view;
        // Clearing the pressed state and stopping the scroll view from intercepting touches keeps
        // the row from staying pressed or being dragged while the menu is open.
        textView.setPressed(false);
        slidingPageView.scrollView.requestDisallowInterceptTouchEvent(true);
        owner.highlightView(textView, owner.artworkCache);
        // The old row is found by the index before the index is replaced below; if no child sits
        // at that index, getChildAt gives null and nothing is unhighlighted.
        final AXTextView current = (AXTextView)slidingPageView.trackContainer.getChildAt(owner.currentIndex);
        if (current != null && current != textView) {
            owner.unhighlightView(current, owner.artworkCache);
        }
        owner.currentIndex = playlistItem.index;
        final String serverName = owner.serverName;
        // The sound is chosen in this order: serverName if set, else the host click sound, else
        // the default click when sounds are on.
        if (serverName != null) {
            JalrarenHelper.SoundPlayer.playSound(serverName);
        }
        else {
            final String clickSound = owner.thread.settings.host.clickSound;
            if (clickSound != null) {
                final Matcher matcher = JalrarenHelper.pattern.matcher(clickSound);
                String group = null;
                // Only the last match's group 1 survives; with no match, group stays null and null
                // is passed to playSound.
                while (matcher.find()) {
                    group = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(group);
            }
            else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
        contextMenu.setHeaderTitle(textView.getText());
        // The ids 1 and 2 also set the order of the two entries in the menu.
        contextMenu.add(0, 1, 1, owner.thread.context.getString(R.string.add_to_playlist)).setOnMenuItemClickListener(menuListener);
        contextMenu.add(0, 2, 2, owner.thread.context.getString(R.string.replace_playlist)).setOnMenuItemClickListener(menuListener);
    }

    public AppleTVContextMenu(final AppleTV owner, final PageHostView.SlidingPageView holder, final AppleTV.PlaylistItem item, final MenuItem.OnMenuItemClickListener menuListener) {
        this.owner = owner;
        this.holder = holder;
        this.item = item;
        this.menuListener = menuListener;
    }
}
