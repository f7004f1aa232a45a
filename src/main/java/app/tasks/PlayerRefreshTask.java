/*
 * Rebuilds a media player's track list in every page view the player returns for bit 3, then posts
 * a scroll to the current position. The task does nothing if the player's currentSubId has changed
 * since it was created. While holding the playlist's lock it clears all track containers, records
 * the item count and scroll index, and adds one styled, clickable row per playlist entry, each
 * with artwork or a fallback icon plus touch and context-menu listeners. Finally it posts a
 * ScrollTask whose fraction is the index divided by the count.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.layout.WidgetElement;
import app.logging.IconCache;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayerSelectListener;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Iterator;
import java.util.Set;

public final class PlayerRefreshTask implements Runnable {
    public final JalrarenMediaPlayer player;
    public final short state;
    public final int position;

    public PlayerRefreshTask(JalrarenMediaPlayer player, short state, int position) {
        this.player = player;
        this.state = state;
        this.position = position;
    }

    @Override
    public final void run() {
        JalrarenMediaPlayer player = this.player;
        int i = this.state;
        int i2 = this.position;
        // The state captured at construction must still equal currentSubId; a mismatch means newer
        // data has arrived, and nothing is touched.
        if (i != player.currentSubId) {
            return;
        }
        Set wid = player.getAppletsByBit(3);
        // Holding the playlist's monitor keeps the size, the iteration and the rows in step with
        // each other against any other code that locks the same list.
        synchronized(player.playlist) {
            Object iterator = wid.iterator();
            Object next;
            while (true) {
                boolean has = ((Iterator) iterator).hasNext();
                if (!has) {
                    break;
                }
                next = ((Iterator) iterator).next();
                WidgetElement el = (WidgetElement) next;
                PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) el.view;
                // Every page is cleared before any page is refilled, so no page keeps rows from an
                // earlier build.
                page.trackContainer.removeAllViews();
            }
            player.itemCount = player.playlist.size();
            player.currentScrollIndex = i2;
            // the first widget uses the playlist entries themselves, later ones get copies
            boolean first = true;
            iterator = wid.iterator();
            while (true) {
                boolean has2 = ((Iterator) iterator).hasNext();
                if (!has2) {
                    break;
                }
                next = ((Iterator) iterator).next();
                WidgetElement el2 = (WidgetElement) next;
                PageHostView.SlidingPageView _page = (PageHostView.SlidingPageView) el2.view;
                JalrarenMediaPlayer.TextStyle ts = JalrarenMediaPlayer.TextStyle.fromElement(el2);
                Object entries = player.playlist.iterator();
                Object entryObj;
                while (true) {
                    boolean hasEntry = ((Iterator) entries).hasNext();
                    if (!hasEntry) {
                        break;
                    }
                    entryObj = ((Iterator) entries).next();
                    JalrarenMediaPlayer.MediaItem entry = (JalrarenMediaPlayer.MediaItem) entryObj;
                        // Each page gets its own views because a view can belong to only one
                        // parent.
                        AXTextView txView = new AXTextView(_page.getContext());
                        txView.setHorizontalFadingEdgeEnabled(true);
                        TextViewHelper.applyEllipsize(txView, ts, TextUtils.TruncateAt.MARQUEE, 1);
                        txView.setMaxLines(1);
                        txView.setAllCaps(false);
                        txView.setIncludeFontPadding(false);
                        txView.setLineSpacing(0.0F, 1.0F);
                        txView.setGravity(0x800013);
                    // Flags later set on the entry, such as selected, land on the playlist's own
                    // items for the first page but stay private to the clones on other pages.
                    if (!first) {
                        entry = (JalrarenMediaPlayer.MediaItem) entry.clone();
                    }
                    entry.applyStyle(ts, txView, _page.textView);
                    txView.setTag(entry);
                    // The entry index is used as the view id and is compared with
                    // currentScrollIndex to choose the selected or unselected style.
                    txView.setId(entry.index);
                    txView.setClickable(true);
                    txView.setText(entry.album);
                    if (player.currentScrollIndex == entry.index) {
                        player.applySelectedStyle(txView);
                    } else {
                        player.applyUnselectedStyle(txView);
                    }
                    // Artwork is looked up by URI in bitmapCache, and that bitmap is then the key
                    // into drawableCache; the placeholder bitmap counts as no art.
                    Bitmap cachedBmp = (Bitmap)player.bitmapCache.get(entry.albumArtUri);
                    
                    if (cachedBmp != null && (cachedBmp != JalrarenMediaPlayer.placeholderBitmap)) {
                        Drawable drawable = (Drawable)player.drawableCache.get(cachedBmp);
                        if (drawable != null) {
                            // Here selected records that real artwork was applied, and it decides
                            // whether the default icon is used below.
                            entry.selected = true;
                            txView.setPadding(3, 0, 0, 0);
                            txView.setCompoundDrawables(drawable, null, null, null);
                            txView.setCompoundDrawablePadding(5);
                        }
                    }
                    
                    if (!entry.selected) {
                        txView.setPadding(3, 0, 0, 0);
                        IconCache cache = IconCache.get();
                        // The fallback is drawableCache's entry for IconCache's default icon,
                        // placed in the left slot like real artwork.
                        Drawable fallbackArt = (Drawable)player.drawableCache.get(cache.defaultIcon);
                        txView.setCompoundDrawables(fallbackArt, null, null, null);
                        txView.setCompoundDrawablePadding(5);
                    }
                    
                    txView.setHapticFeedbackEnabled(true);
                    // Each row gets its own listeners, bound to that row's view, page and entry.
                    JalrarenPlayerMenuClickListener listener = new JalrarenPlayerMenuClickListener(player, txView, entry);
                    txView.setOnCreateContextMenuListener(new PlayerContextMenuListener(player, txView, _page, entry, listener));
                    txView.setOnTouchListener(new JalrarenMediaPlayerSelectListener(player, txView, _page));
                    _page.trackContainer.addView(txView, _page.trackParams);
                }
                first = false;
            }
        }
        float fraction;
        // Guards the division: an empty playlist gives fraction 0, while index 5 of 20 items gives
        // 5 / 20 = 0.25.
        if (player.itemCount > 0) {
            fraction = player.currentScrollIndex / ((float)player.itemCount);
        } else {
            fraction = 0.0F;
        }
        // The scroll is posted rather than run here, so it happens after this method returns and
        // after the lock is released.
        player.postNow(new ScrollTask(wid, fraction, 1));
    }
}
