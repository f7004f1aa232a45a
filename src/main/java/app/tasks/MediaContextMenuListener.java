/*
 * Builds the long-press context menu for a row in the media player list. Both modes first style
 * the pressed row as selected and unstyle the previous selection. They then store the row's index,
 * play a feedback sound and title the menu with the row text. Mode 0 tracks the selection in
 * currentIndex and picks entries from the player's option bits. Any other mode uses selectedIndex
 * and picks entries from the item's kind2. Every entry reports to the single listener given at
 * construction, which tells the actions apart by item id.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

public final class MediaContextMenuListener implements View.OnCreateContextMenuListener {
    /**
     * 0 selects the option-bit menu; any other value selects the kind2 menu.
     */
    public final int mode;
    public final MenuItem.OnMenuItemClickListener listener;
    public final JalrarenMediaPlayer player;

    public MediaContextMenuListener(JalrarenMediaPlayer player, MenuItem.OnMenuItemClickListener listener, int mode) {
        this.mode = mode;
        this.player = player;
        this.listener = listener;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        switch (this.mode) {
            case 0: {
                JalrarenMediaPlayer player = this.player;
                MenuItem.OnMenuItemClickListener listener = this.listener;
                // The pressed view must be an AXTextView whose tag is a MediaItem, or the casts
                // throw.
                AXTextView textView = (AXTextView) view;
                JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) textView.getTag();
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                PageHostView.SlidingPageView inflated = player.findContainer(textView);
                textView.setPressed(false);
                // Keeps the enclosing scroll view from taking over the touch once the long press
                // has fired.
                inflated.scrollView.requestDisallowInterceptTouchEvent(true);
                player.applySelectedStyle(textView);
                // The old row is found by its index before that index is overwritten below. The
                // same-row check stops the row just styled from being unstyled again.
                AXTextView textView2 = inflated.getTextViewAt(player.currentIndex);
                if (textView2 != null && textView2 != textView) {
                    player.applyUnselectedStyle(textView2);
                }
                player.currentIndex = item.index;
                String str = item.style.span.genre;
                // The sound is chosen in this order: the item's own genre sound, then the host's
                // click sound setting, then the default click when sounds are on. If none applies,
                // nothing plays.
                if (str != null) {
                    JalrarenHelper.SoundPlayer.playSound(str);
                } else {
                    String str2 = player.thread.settings.host.clickSound;
                    if (str2 != null) {
                        // the last match of the pattern names the sound to play
                        Matcher matcher = JalrarenHelper.pattern.matcher(str2);
                        // Stays null if the pattern never matches, and playSound is then called
                        // with null.
                        String str3 = null;
                        while (matcher.find()) {
                            str3 = matcher.group(1);
                        }
                        JalrarenHelper.SoundPlayer.playSound(str3);
                    } else if (JalrarenHelper.sounds) {
                        JalrarenHelper.SoundPlayer.playClickSound();
                    }
                }
                menu.setHeaderTitle(textView.getText());
                int i = player.options;
                // Play and add entries need both the 1024 and 2048 bits, and replace also needs
                // 4096. Example: options 0x0C00 give two entries, 0x1C00 three, and 0x0400 none.
                if ((i & 1024) != 0 && (i & 2048) != 0) {
                    menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(listener);
                    menu.add(0, 2, 2, R.string.add_to_playlist).setOnMenuItemClickListener(listener);
                    if ((player.options & 4096) != 0) {
                        menu.add(0, 3, 3, R.string.replace_playlist).setOnMenuItemClickListener(listener);
                    }
                }
                if ((player.options & 8192) != 0) {
                    // The 8192 bit adds "more" with id 11, after any playback entries.
                    MenuItem add = menu.add(0, 11, 11, R.string.more);
                    add.setOnMenuItemClickListener(listener);
                    // a lone "more" entry is opened right away instead of showing the menu
                    if (menu.size() == 1) {
                        listener.onMenuItemClick(add);
                        // The entry is removed after it has been handled, so the menu ends with no
                        // items.
                        menu.removeItem(11);
                        return;
                    }
                    return;
                }
                return;
            }
            default: {
                JalrarenMediaPlayer player2 = this.player;
                MenuItem.OnMenuItemClickListener listener2 = this.listener;
                AXTextView textView3 = (AXTextView) view;
                JalrarenMediaPlayer.MediaItem item2 = (JalrarenMediaPlayer.MediaItem) textView3.getTag();
                Bitmap placeholder2 = JalrarenMediaPlayer.placeholderBitmap;
                PageHostView.SlidingPageView inflated2 = player2.findContainer(textView3);
                textView3.setPressed(false);
                inflated2.scrollView.requestDisallowInterceptTouchEvent(true);
                player2.applySelectedStyle(textView3);
                // Same lookup as mode 0, but against selectedIndex, so the two modes keep separate
                // selections.
                AXTextView textView4 = inflated2.getTextViewAt(player2.selectedIndex);
                if (textView4 != null && textView4 != textView3) {
                    player2.applyUnselectedStyle(textView4);
                }
                player2.selectedIndex = item2.index;
                String str4 = item2.style.span.genre;
                if (str4 != null) {
                    JalrarenHelper.SoundPlayer.playSound(str4);
                } else {
                    String str5 = player2.thread.settings.host.clickSound;
                    if (str5 != null) {
                        Matcher matcher2 = JalrarenHelper.pattern.matcher(str5);
                        String str6 = null;
                        while (matcher2.find()) {
                            str6 = matcher2.group(1);
                        }
                        JalrarenHelper.SoundPlayer.playSound(str6);
                    } else if (JalrarenHelper.sounds) {
                        JalrarenHelper.SoundPlayer.playClickSound();
                    }
                }
                menu.setHeaderTitle(textView3.getText());
                // Item ids depend on kind2. For kind2 2, ids 1 to 3 mean play, add and replace.
                // For kind2 1, play next takes id 2 and add and replace move to 3 and 4. Any other
                // kind2 adds no entries and leaves only the header.
                if (item2.kind2 == 2) {
                    menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(listener2);
                    menu.add(0, 2, 2, R.string.add_to_playlist).setOnMenuItemClickListener(listener2);
                    menu.add(0, 3, 3, R.string.replace_playlist).setOnMenuItemClickListener(listener2);
                    return;
                } else if (item2.kind2 == 1) {
                    menu.add(0, 1, 1, R.string.play_now).setOnMenuItemClickListener(listener2);
                    menu.add(0, 2, 2, R.string.play_next).setOnMenuItemClickListener(listener2);
                    menu.add(0, 3, 3, R.string.add_to_playlist).setOnMenuItemClickListener(listener2);
                    menu.add(0, 4, 4, R.string.replace_playlist).setOnMenuItemClickListener(listener2);
                    return;
                } else {
                    return;
                }
            }
        }
    }
}
