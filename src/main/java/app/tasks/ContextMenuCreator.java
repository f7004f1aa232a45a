/*
 * Builds the long-press context menu for a row in the AppleTV applet's track list. It moves the
 * highlight from the row at the old currentIndex to the pressed row and makes the pressed row
 * current. It then plays a click sound and adds two menu items. Both items go to the listener
 * passed in at construction, and their ids 1 and 2 are the ones that MenuClickListener's first
 * case acts on.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import app.applet.PageHostView.SlidingPageView;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import java.util.regex.Matcher;

public final class ContextMenuCreator implements View.OnCreateContextMenuListener {
    public final AppleTV appleTV;
    public final AXTextView textView;
    public final SlidingPageView pageView;
    public final MenuItem.OnMenuItemClickListener listener;

    public ContextMenuCreator(AppleTV appleTV, AXTextView aXTextView, SlidingPageView slidingPageView, MenuItem.OnMenuItemClickListener onMenuItemClickListener) {
        this.appleTV = appleTV;
        this.textView = aXTextView;
        this.pageView = slidingPageView;
        this.listener = onMenuItemClickListener;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        AppleTV appleTV = this.appleTV;
        AXTextView aXTextView2 = this.textView;
        SlidingPageView slidingPageView = this.pageView;
        MenuItem.OnMenuItemClickListener onMenuItemClickListener = this.listener;
        Bitmap bitmap = AppleTV.BLANK_BITMAP;
        // The row's pressed state is cleared and the scroll view is asked not to intercept touch
        // events, so the long-press is not also handled as a scroll while the menu opens.
        aXTextView2.setPressed(false);
        slidingPageView.scrollView.requestDisallowInterceptTouchEvent(true);
        appleTV.highlightView(aXTextView2, appleTV.artworkCache);
        // The previous row must be read here, before currentIndex is overwritten below. getChildAt
        // returns null for an index outside the container, and the identity check keeps the row
        // that was just highlighted from being unhighlighted again.
        AXTextView textViewAt = (AXTextView) slidingPageView.trackContainer.getChildAt(appleTV.currentIndex);
        if (textViewAt != null && textViewAt != aXTextView2) {
            appleTV.unhighlightView(textViewAt, appleTV.artworkCache);
        }
        // The row's tag must be a PlaylistItem; any other tag makes this cast throw.
        appleTV.currentIndex = ((AppleTV.PlaylistItem) aXTextView2.getTag()).index;
        // Sound precedence: serverName if set; otherwise the session's click sound; otherwise the
        // default click, and only when sounds are on.
        if (appleTV.serverName != null) {
            JalrarenHelper.SoundPlayer.playSound(appleTV.serverName);
        } else {
            String str = JalrarenHelper.session.sessionHandle.clickSound;
            if (str != null) {
                String str2 = null;
                // Only the last match's first group is kept. If the pattern never matches, str2
                // stays null and that null is passed to playSound.
                Matcher matcher = JalrarenHelper.pattern.matcher(str);
                while (matcher.find()) {
                    str2 = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(str2);
            } else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
        contextMenu.setHeaderTitle(aXTextView2.getText());
        // Group 0, ids 1 and 2, orders 3 and 4; the header title is the pressed row's own text.
        contextMenu.add(0, 1, 3, appleTV.thread.context.getString(R.string.add_to_playlist)).setOnMenuItemClickListener(onMenuItemClickListener);
        contextMenu.add(0, 2, 4, appleTV.thread.context.getString(R.string.replace_playlist)).setOnMenuItemClickListener(onMenuItemClickListener);
    }
}
