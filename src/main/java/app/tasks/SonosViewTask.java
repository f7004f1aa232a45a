/*
 * Updates a given set of Sonos elements, with the kind choosing the update. Kind 0 empties each
 * sliding view's track container and then clears the loading flag. Any other kind sets each
 * stacked view's text to the now_playing string.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobileapp.R;

import java.util.Set;

public final class SonosViewTask implements Runnable {
   public final int kind;
   public final Set views;
   public final Sonos sonos;

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         // Every element must hold a SlidingPageView here, and a StackedPageView in the other
         // branch, or the cast fails.
         for (WidgetElement element : (Set<WidgetElement>)this.views) {
            ((PageHostView.SlidingPageView)element.view).trackContainer.removeAllViews();
         }

         this.sonos.loading = false;
         return;
      default:
         for (WidgetElement element : (Set<WidgetElement>)this.views) {
            ((PageHostView.StackedPageView)element.view).textView.setText(this.sonos.thread.context.getString(R.string.now_playing));
         }
         return;
      }
   }

   public SonosViewTask(Set views, Sonos sonos, int kind) {
      this.kind = kind;
      this.views = views;
      this.sonos = sonos;
   }
}
