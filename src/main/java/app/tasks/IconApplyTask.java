/*
 * Sets the left compound icon of a media list row once its bitmap is known, but only if the
 * player's current sub-id still matches the one captured when the task was created. The drawable
 * is looked up in the player's drawableCache by bitmap. The IconCache default key's drawable is
 * used when the item has not been marked selected.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.logging.IconCache;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

public final class IconApplyTask implements Runnable {
  
  public final JalrarenMediaPlayer player;
  
  public final short subId;
  
  public final AXTextView view;
  
  public final Bitmap bitmap;
  
  public final JalrarenMediaPlayer.MediaItem state;
  
  public IconApplyTask(JalrarenMediaPlayer player, short subId, AXTextView view, Bitmap bitmap,
      JalrarenMediaPlayer.MediaItem state) {
    this.player = player;
    this.subId = subId;
    this.view = view;
    this.bitmap = bitmap;
    this.state = state;
  }
  
  @Override
  public final void run() {
    JalrarenMediaPlayer player = this.player;
    short subId = this.subId;
    AXTextView view = this.view;
    Bitmap bitmap = this.bitmap;
    JalrarenMediaPlayer.MediaItem state = this.state;
    // A different subId means the row belongs to an older listing, so padding and icon are left
    // untouched.
    if (subId == player.currentSubId) {
      view.setPadding(3, 0, 0, 0);
      view.setCompoundDrawablePadding(5);
      Drawable drawable = (Drawable) player.drawableCache.get(bitmap);
      if (drawable != null) {
        state.selected = true;
        view.setCompoundDrawables(drawable, null, null, null);
      }
      // If no cached drawable is found but state.selected was already true from an earlier run,
      // the view keeps its previous icon instead of switching to the default.
      if (!state.selected) {
        Bitmap defaultIcon = IconCache.getInstance().defaultKey;
        drawable = (Drawable) player.drawableCache.get(defaultIcon);
        view.setCompoundDrawables(drawable, null, null, null);
      }
    }
  }
}
