/*
 * Scrolls sliding page views to a fraction of their track height, either over a player's visible
 * elements (kind 0) or over a given set of elements (any other kind). The offset is trackContainer
 * height times the fraction, truncated; for example 0.25 of an 800 track gives 200. Kind 0 does
 * something only when the player reports isUnsupported, and it also sets the title text.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.Set;

public final class ScrollTask implements Runnable {
   public final int kind;
   /**
    * Multiplies the track height to give the vertical scroll offset; both kinds use it.
    */
   public final float fraction;
   public final Object target;

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         JalrarenMediaPlayer player = (JalrarenMediaPlayer)this.target;
         float fraction = this.fraction;
         if (player.isUnsupported()) {
            for (WidgetElement element : player.getVisibleApplets(227)) {
               PageHostView.TextPageView view = (PageHostView.TextPageView)element.view;
               // Dual-track views show the container title in compact mode and the datastore title
               // otherwise. They scroll only when the track is taller than the scroll view;
               // otherwise they go to the top.
               if (view instanceof PageHostView.DualTrackPageView) {
                  view.textView.setText(player.compactMode ? player.containerTitle : player.datastore.title);
                  PageHostView.SlidingPageView slidingView = (PageHostView.SlidingPageView)element.view;
                  int offset = slidingView.trackContainer.getHeight() > slidingView.scrollView.getHeight() ? (int)(slidingView.trackContainer.getHeight() * fraction) : 0;
                  PagingScrollView2 scrollView = slidingView.scrollView;
                  scrollView.scrollChanged = true;
                  scrollView.scrollTo(0, offset);
                  continue;
               }

               // Other text views, except list item views, show the now_stopped string and are not
               // scrolled.
               if (!(view instanceof JalrarenMediaPlayer.ListItemView)) {
                  view.textView.setText(player.thread.context.getString(R.string.now_stopped));
               }
            }
         }
         return;
      }
      default: {
         Set views = (Set)this.target;
         float fraction = this.fraction;
         for (WidgetElement element : (Set<WidgetElement>)views) {
            PageHostView.SlidingPageView slidingView = (PageHostView.SlidingPageView)element.view;
            PagingScrollView2 scrollView = slidingView.scrollView;
            scrollView.scrollChanged = true;
            // Unlike kind 0, this branch scrolls whether or not the track is taller than the
            // scroll view.
            scrollView.scrollTo(0, (int)(slidingView.trackContainer.getHeight() * fraction));
         }
         return;
      }
      }
   }

   public ScrollTask(Object target, float fraction, int kind) {
      this.kind = kind;
      this.target = target;
      this.fraction = fraction;
   }
}
