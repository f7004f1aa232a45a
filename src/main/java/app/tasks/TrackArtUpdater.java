/*
 * Applies an album art result to one row position across a set of containers. It runs only while
 * its state matches the player's currentSubId. Each container with a row at that position gets the
 * art URI stored in the row tag. The row then either takes a left drawable from iconMap or, when
 * no real bitmap arrived, has loadArt fetch one if the row is on screen.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.applet.PageHostView;
import app.layout.WidgetElement;
import app.logging.IconCache;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Iterator;
import java.util.Set;

public final class TrackArtUpdater implements Runnable {
    public final JalrarenMediaPlayer player;
    public final short state;
    public final Set holders;
    public final int position;
    public final String text;
    public final Bitmap art;

    public TrackArtUpdater(JalrarenMediaPlayer player, short state, Set set, int i, String str, Bitmap bitmap) {
        this.player = player;
        this.state = state;
        this.holders = set;
        this.position = i;
        this.text = str;
        this.art = bitmap;
    }

    @Override
    public final void run() {
        AXTextView textView;
        Object ref;
        JalrarenMediaPlayer player = this.player;
        // results for an outdated listing are ignored
        if (this.state == player.currentSubId) {
            Iterator it = this.holders.iterator();
            while (it.hasNext()) {
                PageHostView.SlidingPageView inflated = (PageHostView.SlidingPageView) ((WidgetElement) it.next()).view;
                AXTextView textView2 = inflated.getTextViewAt(this.position);
                if (textView2 != null) {
                    JalrarenMediaPlayer.MediaItem itemTag = (JalrarenMediaPlayer.MediaItem) textView2.getTag();
                    itemTag.albumArtUri = this.text;
                    // Real art means a bitmap that is neither null nor the shared placeholder.
                    if (this.art != null && this.art != JalrarenMediaPlayer.placeholderBitmap) {
                        textView2.setPadding(3, 0, 0, 0);
                        textView2.setCompoundDrawablePadding(5);
                        Drawable drawable = (Drawable) player.iconMap.get(this.art);
                        if (drawable != null) {
                            // Marking the tag selected keeps the fallback below from replacing
                            // found art.
                            itemTag.selected = true;
                        }
                        if (!itemTag.selected) {
                            // The fallback icon is the podcast icon for kind2 2 and the default
                            // icon otherwise, both looked up in iconMap.
                            if (itemTag.kind2 == 2) {
                                ref = IconCache.instance().podcastIcon;
                            } else {
                                ref = IconCache.instance().defaultIcon;
                            }
                            drawable = (Drawable) player.iconMap.get(ref);
                        }
                        textView = textView2;
                        // Index 2 of getCompoundDrawables is the right drawable, so it is kept
                        // while the left one changes.
                        textView.setCompoundDrawables(drawable, null, textView2.getCompoundDrawables()[2], null);
                    } else {
                        // only rows currently scrolled into view get their artwork
                        int scrollY = inflated.scrollView.getScrollY();
                        int height = inflated.scrollView.getHeight() + scrollY;
                        int top = textView2.getTop();
                        textView = textView2;
                        // Example: scrollY 400 and height 600 give a visible band from 400 to
                        // 1000. A row at top 380 with height 40 ends at 420, which is at least
                        // 400, so it loads. A row at top 1000 is not below 1000, so it is skipped.
                        if (textView.getHeight() + top >= scrollY && textView.getTop() < height) {
                            player.loadArt(textView, itemTag, inflated, player.iconMap);
                        }
                    }
                }
            }
        }
    }
}
