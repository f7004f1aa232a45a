/*
 * Runnable that takes up to three untyped arguments and a kind code, then casts the arguments by
 * kind and performs one of three UI updates. Kind 0 puts loaded artwork on each text row of a
 * track page whose item shares the given item's artwork key. Kind 1 loads album art for a media
 * player from a path and queues a refresh. Any other kind detaches a container from the activity's
 * root view, shows it and starts a scene transition. The constructor checks nothing, so argument
 * types that do not match the kind make run throw ClassCastException.
 */
package app.tasks;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import app.applet.PageHostView;
import app.layout.Container;
import app.layout2.ScaledBitmapDrawable;
import app.logging.IconCache;
import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.AppleTV;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.MainActivity;
import com.jalraren.mobile.UIElements.AXTextView;

import java.util.Set;

public final class ActionTask implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 have their own branches, and every other value takes the
     * transition branch.
     */
    public final int kind;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    public ActionTask(Object arg1, Object arg2, Object arg3, int kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        switch (kind) {
            case 0:
                PageHostView.SlidingPageView trackPage = (PageHostView.SlidingPageView) this.arg1;
                AppleTV.PlaylistItem item = (AppleTV.PlaylistItem) this.arg2;
                ScaledBitmapDrawable artworkDrawable = (ScaledBitmapDrawable) this.arg3;
                Bitmap blank = AppleTV.BLANK_BITMAP;
                // Walks the rows from the last child back to the first; each row is matched on its
                // own, so the order does not change which rows are updated.
                for (int i = trackPage.trackContainer.getChildCount() - 1; i >= 0; i--) {
                    View child = trackPage.trackContainer.getChildAt(i);
                    // Only text rows are handled, and each is expected to carry a playlist item as
                    // its tag; other children are skipped.
                    if (child instanceof AXTextView) {
                        AppleTV.PlaylistItem childItem = (AppleTV.PlaylistItem) child.getTag();
                        // Rows that already have artwork are left alone, so running again for the
                        // same key changes nothing twice; the given item's artworkKey must be
                        // non-null because equals is called on it.
                        if (!childItem.hasArtwork && item.artworkKey.equals(childItem.artworkKey)) {
                            childItem.hasArtwork = true;
                            child.setPadding(3, 0, 0, 0);
                            AXTextView textView = (AXTextView) child;
                            textView.setCompoundDrawablePadding(5);
                            Drawable[] drawables = textView.getCompoundDrawables();
                            // Slot 2 is the right-hand drawable, which is kept so that only the
                            // left slot becomes the artwork.
                            Drawable rightDrawable = drawables[2];
                            textView.setCompoundDrawables(artworkDrawable, null, rightDrawable, null);
                        }
                    }
                }
                // The source item is marked as well, even when no row in the container matched.
                item.hasArtwork = true;
                return;
            case 1:
                JalrarenMediaPlayer player = (JalrarenMediaPlayer) this.arg1;
                Set set = (Set) this.arg2;
                String artUri = (String) this.arg3;
                Bitmap placeholder = JalrarenMediaPlayer.placeholderBitmap;
                player.getClass();
                // An empty path skips loading, so bm stays null and the default-art check below
                // decides.
                Bitmap bm = "".equals(artUri) ? null : JalrarenHelper.loadBitmapRawPath(artUri);
                if (bm == null) {
                    Bitmap current = player.albumArt;
                    Bitmap defaultArt = IconCache.get().defaultArt;
                    // Falls back to the shared default art only when the player is not already
                    // showing it; otherwise bm stays null and nothing is updated or redrawn.
                    if (current != defaultArt) {
                        bm = IconCache.get().defaultArt;
                    }
                }
                if (bm != null) {
                    player.albumArt = bm;
                    // After the art changes, player command 3 is dispatched and a refresh of the
                    // set with kind 1 is queued through postNow.
                    player.dispatchMediaCommand(3);
                    player.postNow(new PlayerRefreshRunnable(player, set, 1));
                }
                return;
            default:
                MainActivity.LayoutChangeListener listener = (MainActivity.LayoutChangeListener) this.arg1;
                Container container = (Container) this.arg2;
                Scene transitionHolder = (Scene) this.arg3;
                listener.getClass();
                // The container is removed from the root view first, then made visible (0 is
                // View.VISIBLE), and only then are the scene and the activity's transition passed
                // to TransitionManager.go.
                MainActivity.rootView.removeView(container);
                container.setVisibility(0);
                TransitionManager.go(transitionHolder, listener.activity.transition);
                return;
        }
    }
}
