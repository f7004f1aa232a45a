/*
 * Builds the long-press context menu for a row in an AppleTV track list, in one of two modes fixed
 * at construction. Mode 0 treats the row as a playlist entry and tracks selection with
 * currentIndex and artworkCache. Any other mode treats it as a queue entry and uses queueIndex and
 * queueArtworkCache instead. Both paths move the highlight from the previously selected row to
 * this one, record the new index, play a click sound and add two items wired to one shared click
 * listener with ids 1 and 2.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

import app.applet.PageHostView;

public final class AppleTVContextMenuListener2 implements android.view.View.OnCreateContextMenuListener {
    public final int mode;
    public final AppleTV tv;
    public final PageHostView.SlidingPageView track;
    public final AppleTV.PlaylistItem item;
    public final MenuItem.OnMenuItemClickListener listener;

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        int mode = this.mode;
        String clickSound = null;
        switch (mode) {
            case 0: {
                AppleTV tv = this.tv;
                PageHostView.SlidingPageView track = this.track;
                AppleTV.PlaylistItem item = this.item;
                MenuItem.OnMenuItemClickListener listener = this.listener;
                Bitmap bitmap = AppleTV.BLANK_BITMAP;
                AXTextView playistItem = (AXTextView) view;
                // Clearing the pressed state keeps the row from staying drawn as pressed once the
                // menu covers it.
                playistItem.setPressed(false);
                // Stops the enclosing scroll view from taking over the rest of this touch gesture
                // while the menu opens.
                track.scrollView.requestDisallowInterceptTouchEvent(true);
                tv.highlightView(playistItem, tv.artworkCache);
                AXTextView previous = (AXTextView) track.trackContainer.getChildAt(tv.currentIndex);
                if (previous != null) {
                    // When the already-selected row is long-pressed, it is the same view just
                    // highlighted, so it is left highlighted rather than undone.
                    if (previous != playistItem) {
                        tv.unhighlightView(previous, tv.artworkCache);
                    }
                }
                tv.currentIndex = item.index;
                // The sound falls through three sources: the applet's serverName if set, else the
                // host's clickSound setting, else the default click, which plays only when
                // JalrarenHelper.sounds is on.
                clickSound = tv.serverName;
                if (clickSound != null) {
                    JalrarenHelper.SoundPlayer.playSound(clickSound);
                } else {
                    clickSound = tv.thread.settings.host.clickSound;
                    if (clickSound != null) {
                        String sounds = null;
                        Matcher matcher = JalrarenHelper.pattern.matcher(clickSound);
                        // Only the last match's first group is kept, so with three matches the
                        // third wins; with no match, null is what reaches playSound.
                        while (matcher.find()) {
                            String keyword = matcher.group(1);
                            sounds = keyword;
                        }
                        JalrarenHelper.SoundPlayer.playSound(sounds);
                    } else if (JalrarenHelper.sounds) {
                        JalrarenHelper.SoundPlayer.playClickSound();
                    }
                }
                menu.setHeaderTitle(playistItem.getText());
                // Ids 1 and 2 double as order values, so the items appear in id order under the
                // row's text as header.
                menu.add(0, 1, 1, tv.thread.context.getString(R.string.add_to_playlist)).setOnMenuItemClickListener(listener);
                menu.add(0, 2, 2, tv.thread.context.getString(R.string.replace_playlist)).setOnMenuItemClickListener(listener);
                return;
            }
            default: {
                AppleTV tv = this.tv;
                PageHostView.SlidingPageView track = this.track;
                AppleTV.PlaylistItem item = this.item;
                MenuItem.OnMenuItemClickListener listener = this.listener;
                Bitmap bitmap1 = AppleTV.BLANK_BITMAP;
                // The queue branch repeats the playlist steps against the queue's own index and
                // artwork cache, so the two lists keep separate selections.
                AXTextView queueItem = (AXTextView) view;
                queueItem.setPressed(false);
                track.scrollView.requestDisallowInterceptTouchEvent(true);
                tv.highlightView(queueItem, tv.queueArtworkCache);
                AXTextView previous = (AXTextView) track.trackContainer.getChildAt(tv.queueIndex);
                if (previous != null) {
                    if (previous != queueItem) {
                        tv.unhighlightView(previous, tv.queueArtworkCache);
                    }
                }
                tv.queueIndex = item.index;
                clickSound = tv.serverName;
                if (clickSound != null) {
                    JalrarenHelper.SoundPlayer.playSound(clickSound);
                } else {
                    clickSound = tv.thread.settings.host.clickSound;
                    if (clickSound != null) {
                        String sounds = null;
                        Matcher matcher = JalrarenHelper.pattern.matcher(clickSound);
                        while (matcher.find()) {
                            String keyword = matcher.group(1);
                            sounds = keyword;
                        }
                        JalrarenHelper.SoundPlayer.playSound(sounds);
                    } else if (JalrarenHelper.sounds) {
                        JalrarenHelper.SoundPlayer.playClickSound();
                    }
                }
                menu.setHeaderTitle(queueItem.getText());
                // Ids 1 and 2 here carry play now and remove, not the playlist branch's add and
                // replace, so the same ids mean different things depending on the mode this
                // listener was built with.
                MenuItem playPT = menu.add(0, 1, 1, tv.thread.context.getString(R.string.play_now));
                playPT.setOnMenuItemClickListener(listener);
                MenuItem removeFromPT = menu.add(0, 2, 2, tv.thread.context.getString(R.string.remove_from_playlist));
                removeFromPT.setOnMenuItemClickListener(listener);
            }
        }
    }

    public AppleTVContextMenuListener2(AppleTV tv, PageHostView.SlidingPageView track, AppleTV.PlaylistItem item, MenuItem.OnMenuItemClickListener listener, int mode) {
        this.mode = mode;
        this.tv = tv;
        this.track = track;
        this.item = item;
        this.listener = listener;
    }
}
