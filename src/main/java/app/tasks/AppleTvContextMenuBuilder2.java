/*
 * Builds the long-press context menu for one AppleTV playlist row. It moves the highlight from the
 * previously current row to the pressed one, records the row's index as the applet's current
 * index, plays a click sound, and adds four entries with ids 1 to 4. Every entry goes to the one
 * supplied click listener, which tells the choices apart by item id, so the ids must stay in step
 * with that listener.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView;

import java.util.regex.Matcher;

public final class AppleTvContextMenuBuilder2 implements View.OnCreateContextMenuListener {

    public final PageHostView.SlidingPageView storedView;

    public final MenuItem.OnMenuItemClickListener listener;

    public final AppleTV myApplet;

    public final AppleTV.PlaylistItem item;

    public AppleTvContextMenuBuilder2(AppleTV myApplet, PageHostView.SlidingPageView storedView, AppleTV.PlaylistItem item, MenuItem.OnMenuItemClickListener listener) {
        this.myApplet = myApplet;
        this.storedView = storedView;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AppleTV myApplet = this.myApplet;
        PageHostView.SlidingPageView storedView = this.storedView;
        AppleTV.PlaylistItem item = this.item;
        MenuItem.OnMenuItemClickListener listener = this.listener;
        // The cast requires the view to be an AXTextView; any other view throws
        // ClassCastException.
        AXTextView textView = (AXTextView) view;
        textView.setPressed(false);
        // Keeps the page's scroll view and its ancestors from intercepting the touch stream while
        // the menu opens.
        storedView.scrollView.requestDisallowInterceptTouchEvent(true);
        myApplet.highlightView(textView, myApplet.artworkCache);
        // The old current index is read before it is overwritten below. getChildAt returns null
        // for an out-of-range index, hence the null check. The identity check stops a second press
        // on the same row from unhighlighting it.
        AXTextView textView2 = (AXTextView) storedView.trackContainer.getChildAt(myApplet.currentIndex);
        if (textView2 != null && textView2 != textView) {
            myApplet.unhighlightView(textView2, myApplet.artworkCache);
        }
        myApplet.currentIndex = item.index;
        // Sound precedence: the applet's own sound name comes first. Next is the host click sound
        // setting, where the first group of the last match of the helper pattern names the sound.
        // Last is the default click, played only when sounds are on.
        if (myApplet.serverName != null) {
            JalrarenHelper.SoundPlayer.playSound(myApplet.serverName);
        } else {
            String str2 = myApplet.thread.settings.host.clickSound;
            if (str2 != null) {
                String str3 = null;
                Matcher matcher = JalrarenHelper.pattern.matcher(str2);
                while (matcher.find()) {
                    str3 = matcher.group(1);
                }
                JalrarenHelper.SoundPlayer.playSound(str3);
            } else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
        menu.setHeaderTitle(textView.getText());
        // Item ids 1 to 4 are the values the listener switches on; the menu shows the entries in
        // that same order.
        menu.add(0, 1, 1, myApplet.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(listener);
        menu.add(0, 2, 2, "Play next").setOnMenuItemClickListener(listener);
        menu.add(0, 3, 3, myApplet.thread.context.getString(R.string.add_to_playlist)).setOnMenuItemClickListener(listener);
        menu.add(0, 4, 4, myApplet.thread.context.getString(R.string.replace_playlist)).setOnMenuItemClickListener(listener);
    }
}
