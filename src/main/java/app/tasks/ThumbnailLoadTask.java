/*
 * Fetches a Sonos item's album art and fits it to the list row height, with a density-dependent
 * floor. It stores the bitmap in the player's bitmapCache and a square-bounded drawable in the
 * passed map. It then posts a ViewUpdateTask2 of kind 1 to apply the drawable. The cache writes,
 * the shared textBounds rect and the drawable bounds are all handled under the bitmapCache lock.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import app.applet.PageHostView.SlidingPageView;
import app.layout2.ScaledBitmapDrawable;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Map;

public final class ThumbnailLoadTask implements Runnable {
  
  public final Sonos player;
  
  public final Sonos.ItemTag item;
  
  public final SlidingPageView holder;
  
  public final AXTextView view;
  
  public final Map cache;
  
  public ThumbnailLoadTask(Sonos player, Sonos.ItemTag item, SlidingPageView holder, AXTextView view, Map cache) {
    this.player = player;
    this.item = item;
    this.holder = holder;
    this.view = view;
    this.cache = cache;
  }
  
  @Override
  public final void run() {
    Sonos player = this.player;
    Sonos.ItemTag item = this.item;
    SlidingPageView holder = this.holder;
    // The AXTextView is used here only to reach the display metrics.
    View view = this.view;
    Map cache = this.cache;
    byte[] bArr = Sonos.axrMarker;
    player.getClass();
    Bitmap bitmap = JalrarenHelper.loadBitmap(item.albumArt);
    // When no bitmap loads, there is no cache entry and no view update.
    if (bitmap == null)
      return; 
    // minimum icon size for the screen density
    int width = holder.trackParams.height - 4;
    DisplayMetrics metrics = view.getResources().getDisplayMetrics();
    // Floors run from 36 at 120 dpi up to 192 at 640 dpi, with 213 dpi sharing the 240 dpi value
    // of 72.
    switch (metrics.densityDpi) {
    case 120:
      if (width < 36)
        width = 36; 
      break;
    case 160:
      if (width < 48)
        width = 48; 
      break;
    case 240:
    case 213:
      if (width < 72)
        width = 72; 
      break;
    case 320:
      if (width < 96)
        width = 96; 
      break;
    case 480:
      if (width < 144)
        width = 144; 
      break;
    case 640:
      if (width < 192)
        width = 192; 
      break;
    default:
      break;
    } 
    // fit the bitmap's aspect ratio to the row height
    int height;
    // Example: a row height of 60 gives 56, and at 160 dpi width stays 56. A 300x300 bitmap gives
    // scaledWidth 56, which is not over 56, so the target is 56x56. That is under 270, so the
    // bitmap is scaled.
    fit: {
      int scaledWidth;
      try {
        int bitmapWidth = bitmap.getWidth();
        scaledWidth = (holder.trackParams.height - 4) * bitmapWidth / bitmap.getHeight();
      } catch (Exception exception) {
        height = width;
        break fit;
      }
      if (scaledWidth > width) {
        float minSize = width;
        float wideWidth = scaledWidth;
        try {
          width = holder.trackParams.height - 4;
          height = (int)(minSize / (wideWidth / width));
        } catch (Exception exception) {
          height = width;
          width = scaledWidth;
        }
      } else {
        height = width;
        width = scaledWidth;
      }
    }
    int i2 = (int)(bitmap.getWidth() * 0.9F);
    int i3 = (int)(bitmap.getHeight() * 0.9F);
    // A zero target on either side leaves the bitmap at its loaded size.
    if ((width < i2 || height < i3) && width != 0 && height != 0)
      bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true); 
    Drawable drawable;
    synchronized (player.bitmapCache) {
      player.bitmapCache.put(item.albumArt, bitmap);
      drawable = new ScaledBitmapDrawable(holder.getResources(), bitmap);
      player.textBounds.set(0, 0, holder.trackParams.height - 4, holder.trackParams.height - 4);
      drawable.setBounds(player.textBounds);
      cache.put(bitmap, drawable);
    } 
    player.postNow(new ViewUpdateTask2(holder, item, drawable, 1));
  }
}
