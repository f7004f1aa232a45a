/*
 * Builds the long-press context menu for a track row of a JalrarenMediaPlayer. Opening the menu
 * moves the selection highlight from the row at currentScrollIndex to this label, records the
 * entry's index and plays a click sound. It then adds items whose number depends on the entry's
 * kind and the player's layout flags, all sharing one click listener that receives ids 1 to 4.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

import app.applet.PageHostView;

public final class PlayerContextMenuListener implements android.view.View.OnCreateContextMenuListener {
    public final JalrarenMediaPlayer player;
    public final AXTextView label;
    public final PageHostView.SlidingPageView track;
    public final JalrarenMediaPlayer.MediaItem entry;
    public final MenuItem.OnMenuItemClickListener listener;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        JalrarenMediaPlayer player = this.player;
        AXTextView label = this.label;
        PageHostView.SlidingPageView track = this.track;
        JalrarenMediaPlayer.MediaItem entry = this.entry;
        MenuItem.OnMenuItemClickListener listener = this.listener;
        Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
        label.setPressed(false);
        // Keeps the scroll view from intercepting the rest of the gesture while the menu opens.
        track.scrollView.requestDisallowInterceptTouchEvent(true);
        player.applySelectedStyle(label);
        AXTextView currentView = track.getTextViewAt(player.currentScrollIndex);
        if (currentView != null) {
            if (currentView != label) {
                player.applyUnselectedStyle(currentView);
            }
        }
        player.currentScrollIndex = entry.index;
        // The sound comes from the entry's own genre value if set, else the last first-group match
        // of the host's clickSound setting, else the default click when JalrarenHelper.sounds is
        // true.
        String soundUrl = entry.style.span.genre;
        if (soundUrl != null) {
            JalrarenHelper.SoundPlayer.playSound(soundUrl);
        } else {
            String focus = player.thread.settings.host.clickSound;
            if (focus != null) {
                String keyword = null;
                Matcher matcher = JalrarenHelper.pattern.matcher(focus);
                while (matcher.find()) {
                    String match = matcher.group(1);
                    keyword = match;
                }
                JalrarenHelper.SoundPlayer.playSound(keyword);
            } else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
        menu.setHeaderTitle(label.getText());
        // Kind 1 gets all four items. For other kinds, compactMode false with bit 0x1000 clear
        // gives only play now; options of 0x1000, or compact mode, adds remove as well.
        if (entry.kind != 1) {
            if (!player.compactMode && (player.options & 0x1000) == 0) {
                menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(listener);
                return;
            }
            menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(listener);
            menu.add(0, 2, 2, R.string.remove_from_playlist).setOnMenuItemClickListener(listener);
            return;
        }
        menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(listener);
        menu.add(0, 2, 2, R.string.remove_from_playlist).setOnMenuItemClickListener(listener);
        // These two titles are literal text rather than string resources, so they are not picked
        // up from localized resources.
        menu.add(0, 3, 3, "Create station from song").setOnMenuItemClickListener(listener);
        menu.add(0, 4, 4, "Create station from artist").setOnMenuItemClickListener(listener);
    }

    public PlayerContextMenuListener(JalrarenMediaPlayer player, AXTextView label, PageHostView.SlidingPageView track, JalrarenMediaPlayer.MediaItem entry, MenuItem.OnMenuItemClickListener listener) {
        this.player = player;
        this.label = label;
        this.track = track;
        this.entry = entry;
        this.listener = listener;
    }
}
