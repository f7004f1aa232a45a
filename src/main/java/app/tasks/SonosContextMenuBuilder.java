/*
 * Builds the long-press context menu for a Sonos browse row. It finds the row's page and moves the
 * highlight from the previously focused row to the pressed one. It then stores the row's index as
 * the focused index and plays a click sound. Entries come from the row's tag: containers get add,
 * replace and a favourite entry, and single items get play now, add and replace unless they are
 * broadcasts, and a favourite entry. Every entry goes to the one supplied listener, which tells
 * them apart by item id.
 */
package app.tasks;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.UIElements.AXTextView;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView;

import java.util.regex.Matcher;

public final class SonosContextMenuBuilder implements View.OnCreateContextMenuListener {

    public final SonosBrowseParser applet;

    public final MenuItem.OnMenuItemClickListener listener;

    public SonosContextMenuBuilder(SonosBrowseParser applet, MenuItem.OnMenuItemClickListener listener) {
        this.applet = applet;
        this.listener = listener;
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        SonosBrowseParser myApplet = this.applet;
        MenuItem.OnMenuItemClickListener listener = this.listener;
        AXTextView textView = (AXTextView) view;
        // The page is looked up from the pressed row each time; its scroll view and track
        // container are used below.
        PageHostView.SlidingPageView storedView = myApplet.sonos.findBrowseParent(textView);
        textView.setPressed(false);
        storedView.scrollView.requestDisallowInterceptTouchEvent(true);
        myApplet.sonos.highlightView(textView, myApplet.sonos.drawableCache);
        // The previous focused index is read before it is replaced. getChildAt gives null for an
        // out-of-range index, and the pressed row itself is not unhighlighted.
        AXTextView textView2 = (AXTextView) storedView.trackContainer.getChildAt(myApplet.sonos.focusedIndex);
        if (textView2 != null && textView2 != view) {
            myApplet.sonos.unhighlightView(textView2, myApplet.sonos.drawableCache);
        }
        myApplet.sonos.focusedIndex = ((Sonos.ItemTag) textView.getTag()).index;
        // Sound precedence matches the AppleTV builder: the Sonos label comes first. Next is the
        // first group of the last match of the helper pattern against the host click sound, and
        // last is the default click when sounds are on.
        if (myApplet.sonos.label != null) {
            JalrarenHelper.SoundPlayer.playSound(myApplet.sonos.label);
        } else {
            String str = myApplet.sonos.thread.settings.host.clickSound;
            if (str != null) {
                String str2 = null;
                Matcher matcher = JalrarenHelper.pattern.matcher(str);
                if (matcher != null) {
                    while (matcher.find()) {
                        str2 = matcher.group(1);
                    }
                    JalrarenHelper.SoundPlayer.playSound(str2);
                }
            } else if (JalrarenHelper.sounds) {
                JalrarenHelper.SoundPlayer.playClickSound();
            }
        }
        menu.setHeaderTitle(textView.getText());
        // For containers, id 1 adds to the playlist, 2 replaces it, 3 adds a favourite and 6
        // removes one; these are the values ItemMenuClickListener's container branch reads.
        if (((Sonos.ItemTag) textView.getTag()).container) {
            menu.add(0, 1, 1, myApplet.sonos.thread.context.getString(R.string.add_to_playlist)).setOnMenuItemClickListener(listener);
            menu.add(0, 2, 2, myApplet.sonos.thread.context.getString(R.string.replace_playlist)).setOnMenuItemClickListener(listener);
            // browsable picks the favourite entry: false offers add, true offers remove, so
            // exactly one of the two appears.
            if (!((Sonos.ItemTag) textView.getTag()).browsable) {
                menu.add(0, 3, 3, myApplet.sonos.thread.context.getString(R.string.add_to_favourites)).setOnMenuItemClickListener(listener);
            } else {
                menu.add(0, 6, 6, myApplet.sonos.thread.context.getString(R.string.remove_favourite)).setOnMenuItemClickListener(listener);
            }
        } else {
            // Item menus leave id 2 unused and put add and replace on 3 and 4, so a broadcast item
            // shows only play now and one favourite entry.
            menu.add(0, 1, 1, myApplet.sonos.thread.context.getString(R.string.play_now)).setOnMenuItemClickListener(listener);
            if (!((Sonos.ItemTag) textView.getTag()).broadcast) {
                menu.add(0, 3, 3, myApplet.sonos.thread.context.getString(R.string.add_to_playlist)).setOnMenuItemClickListener(listener);
                menu.add(0, 4, 4, myApplet.sonos.thread.context.getString(R.string.replace_playlist)).setOnMenuItemClickListener(listener);
            }
            if (!((Sonos.ItemTag) textView.getTag()).browsable) {
                menu.add(0, 5, 5, myApplet.sonos.thread.context.getString(R.string.add_to_favourites)).setOnMenuItemClickListener(listener);
            } else {
                menu.add(0, 6, 6, myApplet.sonos.thread.context.getString(R.string.remove_favourite)).setOnMenuItemClickListener(listener);
            }
        }
    }
}
