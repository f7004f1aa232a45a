/*
 * Builds the long-press menu for a playlist row in the AppleTV applet. When Android asks for the
 * menu, it moves the highlight from the previously current child of the row to the pressed text
 * view, records the item's index as current and plays a click sound. It then titles the menu with
 * the view's text and adds two entries, both routed to the listener given at construction. The
 * four fields are set once and read on each menu creation, so one instance serves one row and
 * item.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView.SlidingPageView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.JalrarenHelper.SoundPlayer;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

public final class AppleTvContextMenuBuilder
        implements View.OnCreateContextMenuListener {

    public final MenuItem.OnMenuItemClickListener listener;
    public final SlidingPageView  row;
    public final AppleTV  tv;
    public final AppleTV.PlaylistItem item;

    /**
     * @param target the enclosing AppleTV instance
     * @param payload dispatch-specific object #1
     * @param context dispatch-specific object #2
     * @param alt dispatch-specific object #3
     */
    public AppleTvContextMenuBuilder(
            final AppleTV target,
            final SlidingPageView payload,
            final AppleTV.PlaylistItem context,
            final MenuItem.OnMenuItemClickListener alt) {
        this.tv = target;
        this.row = payload;
        this.item = context;
        this.listener = alt;
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu,
            final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        final AppleTV updater = tv;
        final SlidingPageView row = this.row;
        final AppleTV.PlaylistItem item = this.item;
        final MenuItem.OnMenuItemClickListener listener = this.listener;
        final Bitmap placeholderBitmap = AppleTV.BLANK_BITMAP;

        final AXTextView view2 = (AXTextView) view;
        final AXTextView currentView;
        final Matcher m;

        view2.setPressed(false);
        // Asks the parents of the row's scroll view not to intercept the rest of this touch
        // sequence while the menu is shown.
        row.scrollView.requestDisallowInterceptTouchEvent(true);

        updater.highlightView(view2, updater.artworkCache);
        // currentIndex still holds the previous selection here; getChildAt returns null for an
        // index outside the row, and that case simply skips the unhighlight.
        currentView = (AXTextView) row.trackContainer.getChildAt(updater.currentIndex);

        if (currentView != null) {
            // When the pressed view is already the current one it keeps the highlight just applied
            // instead of being cleared again.
            if (currentView != view2)
                updater.unhighlightView(currentView, updater.artworkCache);
        }

        // Must run after the lookup above, which needs the old index to find the view to
        // unhighlight.
        updater.currentIndex = item.index;

        // Sound choice: serverName when set, otherwise the last group 1 capture of the host
        // click-sound pattern, otherwise the stock click if sounds are on. With three matches only
        // the third capture is played; with none, null is passed to playSound.
        if (updater.serverName != null) {
            SoundPlayer.playSound(updater.serverName);
        } else if (updater.thread.settings.host.clickSound != null) {
            String result = null;
            m = JalrarenHelper.pattern.matcher(updater.thread.settings.host.clickSound);
            while (m.find())
                result = m.group(1);

            SoundPlayer.playSound(result);
        } else if (JalrarenHelper.sounds) {
            SoundPlayer.playClickSound();
        }

        menu.setHeaderTitle(view2.getText());
        // The listener tells the entries apart by these item ids, 1 for add and 2 for replace.
        menu.add(0, 1, 1, updater.thread.context.getString(R.string.add_to_playlist))
                .setOnMenuItemClickListener(listener);
        menu.add(0, 2, 2, updater.thread.context.getString(R.string.replace_playlist))
                .setOnMenuItemClickListener(listener);
    }
}
