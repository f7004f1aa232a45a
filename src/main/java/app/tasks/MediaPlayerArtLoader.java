/*
 * Loads album art for one media item and turns it into an icon sized to the page's track row. The
 * bitmap and the finished drawable are both cached, and the drawable is then posted back through
 * TagDrawableUpdater. Cache writes and changes to the player's shared textBounds rectangle happen
 * inside a lock on player.bitmapCache. The UI update is posted after the lock is released.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import app.applet.PageHostView;
import app.layout2.PaddedInsetDrawable;
import app.layout2.ScaledBitmapDrawable;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Map;

public final class MediaPlayerArtLoader implements Runnable {
    public final JalrarenMediaPlayer player;
    public final JalrarenMediaPlayer.MediaItem item;
    public final PageHostView.SlidingPageView view;
    public final Map cache;

    public MediaPlayerArtLoader(final JalrarenMediaPlayer player, final JalrarenMediaPlayer.MediaItem item, final PageHostView.SlidingPageView view, final Map cache) {
        this.player = player;
        this.item = item;
        this.view = view;
        this.cache = cache;
    }

    @Override
    public final void run() {
        final JalrarenMediaPlayer player = this.player;
        final JalrarenMediaPlayer.MediaItem item = this.item;
        final PageHostView.SlidingPageView view = this.view;
        Bitmap bitmap = JalrarenHelper.loadBitmap(item.albumArtUri);
        // If the art cannot be loaded, nothing is cached or posted and the row keeps whatever icon
        // it had.
        if (bitmap != null) {
            // The row height minus 4 is the target size, the same side length later used for the
            // square bounds.
            int size = view.trackParams.height - 4;
            // Enforce a minimum icon size per screen density
            final int densityDpi = view.getResources().getDisplayMetrics().densityDpi;
            // Raises the size to a floor that depends on density. For example, a row height of 60
            // at 320 dpi gives 56, which is raised to 96. The densities 213 and 240 share the
            // floor of 72. Densities not listed, such as 280, keep the computed size.
            if (densityDpi != 120) {
                if (densityDpi != 160) {
                    if (densityDpi != 213 && densityDpi != 240) {
                        if (densityDpi != 320) {
                            if (densityDpi != 480) {
                                if (densityDpi == 640 && size < 192) {
                                    size = 192;
                                }
                            } else if (size < 144) {
                                size = 144;
                            }
                        } else if (size < 96) {
                            size = 96;
                        }
                    } else if (size < 72) {
                        size = 72;
                    }
                } else if (size < 48) {
                    size = 48;
                }
            } else if (size < 36) {
                size = 36;
            }
            final int width = bitmap.getWidth();
            final int height = bitmap.getHeight();
            int scaledWidth;
            int scaledHeight;
            try {
                // Fits the longer side to size and keeps the aspect ratio. For example, a 300x600
                // image with size 96 gives 48x96, because the width is 300*96/600.
                if (width < height) {
                    scaledWidth = width * size / height;
                    scaledHeight = size;
                } else if (width > height) {
                    scaledHeight = height * size / width;
                    scaledWidth = size;
                } else {
                    scaledWidth = size;
                    scaledHeight = scaledWidth;
                }
            } catch (Exception e) {
                scaledWidth = size;
                scaledHeight = scaledWidth;
            }
            // Scaling is skipped unless one side shrinks below 90% of the original and neither
            // side is zero. For example, a 100x100 image with size 96 is not scaled, because 96 is
            // not below 90.
            if ((scaledWidth < (int) (width * 0.9F) || scaledHeight < (int) (height * 0.9F)) && scaledWidth != 0 && scaledHeight != 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            }
            Drawable drawable;
            synchronized (player.bitmapCache) {
                // The bitmap is cached under its source URI, so other items with the same art can
                // reuse it.
                player.bitmapCache.put(item.albumArtUri, bitmap);
                drawable = new ScaledBitmapDrawable(view.getResources(), bitmap);
                // textBounds is a field shared across loaders, so it is set and read only while
                // the lock is held.
                final Rect bounds = player.textBounds;
                final int side = view.trackParams.height - 4;
                bounds.set(0, 0, side, side);
                // Center non-square artwork inside the square bounds
                if (scaledWidth < scaledHeight) {
                    final int rowSize = view.trackParams.height - 4;
                    final int inset = (rowSize - scaledWidth * rowSize / size) / 2;
                    drawable = new PaddedInsetDrawable(drawable, inset, 0, inset, 0);
                } else if (scaledWidth > scaledHeight) {
                    final int rowSize = view.trackParams.height - 4;
                    final int inset = (rowSize - scaledHeight * rowSize / size) / 2;
                    drawable = new PaddedInsetDrawable(drawable, 0, inset, 0, inset);
                }
                drawable.setBounds(player.textBounds);
                // The drawable is cached under the bitmap instance, so a bitmap that has already
                // been processed maps to its padded drawable.
                this.cache.put(bitmap, drawable);
            }
            // Posted after the lock is released, so the view update does not hold the cache lock.
            player.postNow(new TagDrawableUpdater(player, view, item, drawable));
        }
    }
}
