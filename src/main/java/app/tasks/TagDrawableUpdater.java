/*
 * Marks and decorates every row on a page whose item shares album art with a given item. It walks
 * the rows from last to first. Each unselected match is flagged selected, given padding and the
 * supplied left drawable, and keeps or gains a right drawable. The given item is flagged selected
 * at the end, whether or not any row matched.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.applet.PageHostView.SlidingPageView;
import app.logging.IconCache;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

public final class TagDrawableUpdater implements Runnable {
    public final JalrarenMediaPlayer player;
    public final SlidingPageView pageView;
    public final JalrarenMediaPlayer.MediaItem mediaItem;
    public final Drawable leftDrawable;

    public TagDrawableUpdater(JalrarenMediaPlayer jalrarenMediaPlayer, SlidingPageView slidingPageView, JalrarenMediaPlayer.MediaItem mediaItem, Drawable drawable) {
        this.player = jalrarenMediaPlayer;
        this.pageView = slidingPageView;
        this.mediaItem = mediaItem;
        this.leftDrawable = drawable;
    }

    @Override
    public final void run() {
        JalrarenMediaPlayer jalrarenMediaPlayer = this.player;
        SlidingPageView slidingPageView = this.pageView;
        JalrarenMediaPlayer.MediaItem mediaItem = this.mediaItem;
        Drawable drawable2 = this.leftDrawable;
        Bitmap bitmap = JalrarenMediaPlayer.placeholderBitmap;
        for (int childCount = slidingPageView.trackContainer.getChildCount() - 1; childCount >= 0; childCount--) {
            AXTextView textViewAt = slidingPageView.getTextViewAt(childCount);
            if (textViewAt != null) {
                JalrarenMediaPlayer.MediaItem mediaItem2 = (JalrarenMediaPlayer.MediaItem) textViewAt.getTag();
                // albumArtUri of the given item must be non-null, since equals is called on it.
                // The selected flag ensures each row is styled only once.
                if (!mediaItem2.selected && mediaItem.albumArtUri.equals(mediaItem2.albumArtUri)) {
                    mediaItem2.selected = true;
                    textViewAt.setPadding(3, 0, 0, 0);
                    textViewAt.setCompoundDrawablePadding(5);
                    // An existing right drawable is kept. Only when it is missing and the row's
                    // kind2 is 2 does the row get the selectedKey icon if its index equals
                    // currentIndex, or the normalKey icon otherwise.
                    Drawable drawable3 = textViewAt.getCompoundDrawables()[2];
                    if (drawable3 == null && mediaItem2.kind2 == 2) {
                        drawable3 = jalrarenMediaPlayer.currentIndex == mediaItem2.index ? (Drawable) jalrarenMediaPlayer.iconMap.get(IconCache.getInstance().selectedKey) : (Drawable) jalrarenMediaPlayer.iconMap.get(IconCache.getInstance().normalKey);
                    }
                    // setCompoundDrawables uses each drawable's existing bounds, unlike the
                    // WithIntrinsicBounds variant, so a drawable whose bounds were never set draws
                    // at zero size.
                    textViewAt.setCompoundDrawables(drawable2, null, drawable3, null);
                }
            }
        }
        // The given item is flagged after the loop, even when no row matched.
        mediaItem.selected = true;
    }
}
