/*
 * Sets each given row's text to the Sonos player's root title and posts a ScrollTask2 with the
 * stored offset for each row. The set must hold WidgetElements whose views are SlidingPageViews;
 * otherwise a cast fails mid-loop after earlier rows were already updated.
 */
package app.tasks;

import app.applet.PageHostView.SlidingPageView;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.Sonos;

import java.util.Set;

public final class TrackTextUpdateTask implements Runnable {
  
  public final Set tracks;
  
  public final Sonos player;
  
  public final float offset;
  
  public TrackTextUpdateTask(Set tracks, Sonos player, float offset) {
    this.tracks = tracks;
    this.player = player;
    this.offset = offset;
  }
  
  @Override
  public final void run() {
    for (WidgetElement track : (Set<WidgetElement>) this.tracks) {
      SlidingPageView holder = (SlidingPageView)track.view;
      holder.textView.setText(this.player.rootTitle);
      this.player.postNow(new ScrollTask2(holder, this.offset));
    } 
  }
}
