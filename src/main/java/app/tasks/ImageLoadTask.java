/*
 * Loads list-row artwork from a URL, sizes it for the row height and screen density, caches the
 * bitmap and a drawable, then posts a task that puts the drawable on the row. Kind 0 expects an
 * AppleTV owner and a PlaylistItem key, and fetches with a session id and an extra header. Any
 * other kind expects a GraceReciva owner and an ItemTag key. Both branches share the same sizing
 * steps. Each branch writes its owner's cache, the passed map and the owner's textBounds rect
 * inside one block synchronized on that owner's cache.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import app.applet.AppletBase;
import app.applet.PageHostView.SlidingPageView;
import app.layout2.ScaledBitmapDrawable;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.GraceReciva;

import java.util.HashMap;
import java.util.Map;

public final class ImageLoadTask implements Runnable {
  
  public final int kind;
  
  public final AppletBase owner;
  
  public final Object key;
  
  public final SlidingPageView holder;
  
  public final Map cache;
  
  public ImageLoadTask(AppletBase owner, Object key, SlidingPageView holder, Map cache, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.key = key;
    this.holder = holder;
    this.cache = cache;
  }
  
  @Override
  public final void run() {
    switch (this.kind) {
    case 0:
      AppleTV owner = (AppleTV)this.owner;
      AppleTV.PlaylistItem item = (AppleTV.PlaylistItem)this.key;
      SlidingPageView holder = this.holder;
      Map cache = this.cache;
      Bitmap bitmap1 = AppleTV.BLANK_BITMAP;
      owner.getClass();
      // The request carries a single Viewer-Only-Client header, and the URL is the artwork key
      // joined with "&session-id=" and the owner's session id.
      HashMap<String, String> headers = new HashMap<>(1);
      headers.put("Viewer-Only-Client", "1");
      Bitmap bitmap = JalrarenHelper.loadBitmap(item.artworkKey + "&session-id=" + owner.sessionId, false, headers, 5000);
      // When the load fails, no cache entry is written and nothing is posted.
      if (bitmap == null)
        break; 
      // minimum icon size for the screen density
      int width = holder.trackParams.height - 4;
      DisplayMetrics metrics = holder.getContext().getResources().getDisplayMetrics();
      // The floor is 36 at 120 dpi, 48 at 160, 72 at 213 and 240, 96 at 320, 144 at 480 and 192 at
      // 640; any other density keeps the raw row height minus 4.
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
      // Worked example with a row height of 100 (base 96) at 320 dpi, so width starts at 96. A
      // 200x100 bitmap gives scaledWidth 96*200/100=192, which is over 96, so width becomes 96 and
      // height becomes 96/(192/96)=48. A 100x200 bitmap gives scaledWidth 48, so the target is 48
      // wide and 96 high.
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
      // The bitmap is resampled only when the target is under 90% of a source side and both target
      // sides are nonzero. For the 200x100 example, 96 is under 180, so the bitmap is scaled to
      // 96x48.
      int i2 = (int)(bitmap.getWidth() * 0.9F);
      int i3 = (int)(bitmap.getHeight() * 0.9F);
      if ((width < i2 || height < i3) && width != 0 && height != 0)
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true); 
      Drawable drawable;
      // The drawable's bounds are always a square of row height minus 4, whatever shape the scaled
      // bitmap has. textBounds is a shared rect on the owner, so it is set and read inside this
      // block to keep other loaders of the same owner from changing it in between.
      synchronized (owner.bitmapCache) {
        owner.bitmapCache.put(item.artworkKey, bitmap);
        drawable = new ScaledBitmapDrawable(holder.getResources(), bitmap);
        owner.textBounds.set(0, 0, holder.trackParams.height - 4, holder.trackParams.height - 4);
        drawable.setBounds(owner.textBounds);
        // The passed map is keyed by the final bitmap, so later lookups must use the scaled
        // instance, not the downloaded one.
        cache.put(bitmap, drawable);
      } 
      // The holder, item and drawable go to an ActionTask of kind 0 through the owner's postNow.
      owner.postNow(new ActionTask(holder, item, drawable, 0));
      break;
    default:
      GraceReciva owner1 = (GraceReciva)this.owner;
      GraceReciva.ItemTag item1 = (GraceReciva.ItemTag)this.key;
      SlidingPageView holder1 = this.holder;
      Map cache1 = this.cache;
      Bitmap bitmap2 = GraceReciva.placeholderBitmap;
      owner1.getClass();
      // This branch fetches by the item's artUrl alone, with no headers and no session id.
      Bitmap bitmap0 = JalrarenHelper.loadBitmap(item1.artUrl);
      if (bitmap0 == null)
        break;
      // minimum icon size for the screen density
      int width1 = holder1.trackParams.height - 4;
      // The density floors and aspect fitting are the same as in kind 0; here the metrics come
      // from the holder's resources rather than its context.
      DisplayMetrics metrics1 = holder1.getResources().getDisplayMetrics();
      switch (metrics1.densityDpi) {
      case 120:
        if (width1 < 36)
          width1 = 36; 
        break;
      case 160:
        if (width1 < 48)
          width1 = 48; 
        break;
      case 240:
      case 213:
        if (width1 < 72)
          width1 = 72; 
        break;
      case 320:
        if (width1 < 96)
          width1 = 96; 
        break;
      case 480:
        if (width1 < 144)
          width1 = 144; 
        break;
      case 640:
        if (width1 < 192)
          width1 = 192; 
        break;
      default:
        break;
      } 
      // fit the bitmap's aspect ratio to the row height
      int height1;
      fit: {
        int scaledWidth;
        try {
          int bitmapWidth = bitmap0.getWidth();
          scaledWidth = (holder1.trackParams.height - 4) * bitmapWidth / bitmap0.getHeight();
        } catch (Exception exception) {
          height1 = width1;
          break fit;
        }
        if (scaledWidth > width1) {
          float minSize = width1;
          float wideWidth = scaledWidth;
          try {
            width1 = holder1.trackParams.height - 4;
            height1 = (int)(minSize / (wideWidth / width1));
          } catch (Exception exception) {
            height1 = width1;
            width1 = scaledWidth;
          }
        } else {
          height1 = width1;
          width1 = scaledWidth;
        }
      }
      int i4 = (int)(bitmap0.getWidth() * 0.9F);
      int i5 = (int)(bitmap0.getHeight() * 0.9F);
      if ((width1 < i4 || height1 < i5) && width1 != 0 && height1 != 0)
        bitmap0 = Bitmap.createScaledBitmap(bitmap0, width1, height1, true); 
      Drawable drawable1;
      synchronized (owner1.artCache) {
        // Art is cached under artUrl in the owner's artCache, and this block locks on that map.
        owner1.artCache.put(item1.artUrl, bitmap0);
        drawable1 = new ScaledBitmapDrawable(holder1.getResources(), bitmap0);
        owner1.textBounds.set(0, 0, holder1.trackParams.height - 4, holder1.trackParams.height - 4);
        drawable1.setBounds(owner1.textBounds);
        cache1.put(bitmap0, drawable1);
      } 
      // The result is handed to the owner's postNow with kind 1.
      owner1.postNow(new androidx.emoji2.text.e_2(holder1, item1, drawable1, 1));
      break;
    } 
  }
}
