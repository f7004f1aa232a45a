/*
 * Runs one of two deferred view jobs. Kind 0 browses metadata for a media item and then runs the
 * supplied completion runnable on the same thread. Any other kind attaches a loaded album icon to
 * every row in a page whose tag shares the given albumArt and has no art yet.
 */
package app.tasks;

import android.view.View;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.layout2.ScaledBitmapDrawable;

public final class ViewUpdateTask2 implements Runnable {
  public final int kind;
  public final Object target;
  public final Object argument;
  public final Object extra;

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        JalrarenMediaPlayer player = (JalrarenMediaPlayer) target;
        JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) argument;
        Runnable onComplete = (Runnable) extra;
        player.browseMetadata(item, false);
        onComplete.run();
        break;
      }
      default: {
        PageHostView.SlidingPageView view =
            (PageHostView.SlidingPageView) target;
        Sonos.ItemTag tag = (Sonos.ItemTag) argument;
        ScaledBitmapDrawable icon = (ScaledBitmapDrawable) extra;
        // Children are walked from last to first. Only AXTextView children are touched, and each
        // must carry an item tag.
        int count = view.trackContainer.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
          View child = view.trackContainer.getChildAt(i);
          if (child instanceof AXTextView) {
            Sonos.ItemTag childTag = (Sonos.ItemTag) child.getTag();
            // Because hasArt is set once art is applied, a row that already has art is never
            // changed again.
            if (!childTag.hasArt && tag.albumArt.equals(childTag.albumArt)) {
              childTag.hasArt = true;
              // The icon goes in the left slot and the existing right drawable is kept.
              // setCompoundDrawables uses the icon's own bounds, unlike the intrinsic-bounds
              // variant.
              child.setPadding(3, 0, 0, 0);
              ((AXTextView) child).setCompoundDrawablePadding(5);
              ((AXTextView) child)
                  .setCompoundDrawables(
                      icon, null, ((AXTextView) child).getCompoundDrawables()[2], null);
            }
          }
        }
        // The given tag is marked as having art even when no row matched.
        tag.hasArt = true;
      }
    }
  }

  public ViewUpdateTask2(Object obj, Object obj2, Object obj3, int i) {
    this.kind = i;
    this.target = obj;
    this.argument = obj2;
    this.extra = obj3;
  }
}
