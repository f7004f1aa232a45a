/*
 * Applies one UI refresh, chosen by kind, to each WidgetElement in the set. Kind 0 updates the
 * time text and progress bar of each playing-track overlay, and kind 1 enables scrolling and
 * resets each row's scroll view to the origin. Kind 2 refreshes title text, and any other kind
 * refreshes artist text. Each kind casts the element views to a different holder type, so the
 * set's contents must match the kind.
 */
package app.tasks;

import android.graphics.Bitmap;

import app.applet.MediaInfo.PlayerOverlayView;
import app.applet.PageHostView.PlayingTrackHolder;
import app.applet.PageHostView.SlidingPageView;
import app.applet.PageHostView.StackedPageView;
import app.applet.PageHostView.TextPageView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;
import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;

import java.util.Set;

public final class TrackUpdateTask implements Runnable {
  
  public final int kind;
  
  public final Set tracks;
  
  public TrackUpdateTask(Set tracks, int kind) {
    this.kind = kind;
    this.tracks = tracks;
  }
  
  @Override
  public final void run() {
    Bitmap bitmap;
    switch (this.kind) {
    case 0:
      bitmap = JalrarenMediaPlayer.placeholderBitmap;
      for (WidgetElement track : (Set<WidgetElement>) this.tracks) {
        // The view is cast to TextPageView and then to PlayingTrackHolder, so it must be both.
        PlayerOverlayView overlay = ((PlayingTrackHolder)(TextPageView)track.view).getPlayingTrackLayout();
        overlay.updateTimeText();
        overlay.updateProgressBar();
      } 
      break;
    case 2:
      for (WidgetElement track : (Set<WidgetElement>) this.tracks) {
        StackedPageView holder = (StackedPageView)track.view;
        holder.trackLayout.setTitleText();
      } 
      break;
    // Although it sits before case 1, default handles only kinds other than 0, 1 and 2, such as 3.
    default:
      for (WidgetElement track : (Set<WidgetElement>) this.tracks) {
        StackedPageView holder = (StackedPageView)track.view;
        holder.trackLayout.setArtistText();
      } 
      break;
    case 1:
      for (WidgetElement track : (Set<WidgetElement>) this.tracks) {
        PagingScrollView2 scrollView = ((SlidingPageView)track.view).scrollView;
        scrollView.setScrolling(true);
        scrollView.scrollTo(0, 0);
      } 
      break;
    } 
  }
}
