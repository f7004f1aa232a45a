/*
 * Builds the long-press menu for a playlist row of the GraceReciva applet. It finds the page that
 * holds the pressed row, moves the highlight to that row, stores the row's tagged index as
 * focusedPlaylistIndex and plays a feedback sound. It then adds play and remove entries that go to
 * one click listener. The instance holds no row state, since the page and index are worked out
 * from the pressed view each time.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.GraceReciva;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView;

import java.util.regex.Matcher;

public final class GraceContextMenuListener
implements View.OnCreateContextMenuListener {

    public final GraceReciva owner;

    public final MenuItem.OnMenuItemClickListener menuListener;

    @Override
    public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        final GraceReciva owner = this.owner;
        final MenuItem.OnMenuItemClickListener menuListener = this.menuListener;
        final AXTextView textView = (AXTextView)view;
        // The page comes from the pressed view itself and is used without a null check on the
        // following lines.
        final PageHostView.SlidingPageView page = GraceReciva.findContainerView(owner, textView);
        textView.setPressed(false);
        page.scrollView.requestDisallowInterceptTouchEvent(true);
        owner.highlightView(textView, owner.playlistArtCache);
        // This is read before focusedPlaylistIndex is replaced, so it finds the row that was
        // focused until now.
        final AXTextView focused = (AXTextView)page.scrollView.layout.getChildAt(owner.focusedPlaylistIndex);
        if (focused != null && focused != textView) {
            owner.unhighlightView(focused, owner.playlistArtCache);
        }
        // The row's tag must be a GraceReciva.ItemTag, or the cast throws.
        owner.focusedPlaylistIndex = ((GraceReciva.ItemTag)textView.getTag()).index;
        final String logoUrl = owner.logoUrl;
        if (logoUrl != null) {
            JalrarenHelper.SoundPlayer.playSound(logoUrl);
        }
        else {
            final String clickSound = owner.thread.settings.host.clickSound;
            // Fallback when logoUrl is unset: use the last group 1 capture of the click sound, or
            // the default click when no click sound is set and sounds are on.
            if (clickSound != null) {
                final Matcher matcher = JalrarenHelper.pattern.matcher(clickSound);
                if (matcher != null) {
                    String group = null;
                    while (matcher.find()) {
                        group = matcher.group(1);
                    }
                    JalrarenHelper.SoundPlayer.playSound(group);
                }
            }
            else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
        contextMenu.setHeaderTitle(textView.getText());
        // Ids 1 and 2 let the shared listener tell play-now from remove.
        contextMenu.add(0, 1, 1, owner.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(menuListener);
        contextMenu.add(0, 2, 2, owner.thread.context.getString(R.string.remove_from_playlist)).setOnMenuItemClickListener(menuListener);
    }

    public GraceContextMenuListener(final GraceReciva owner, final MenuItem.OnMenuItemClickListener menuListener) {
        this.owner = owner;
        this.menuListener = menuListener;
    }
}
