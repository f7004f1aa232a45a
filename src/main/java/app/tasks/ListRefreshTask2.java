/*
 * Moves queued row views into each page of a media player and then restyles the rows for the
 * current selection. Nothing happens once the player is closing. For each page, the text views
 * buffered in textViews are first moved into trackContainer. Moving rows resets dragEnabled to
 * false, so restyling can follow in the same pass. Restyling then runs only if dragging is off and
 * the token still equals the player's listSequence, so a task built for an older list leaves the
 * styles alone.
 */
package app.tasks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Iterator;
import java.util.Set;

public final class ListRefreshTask2 implements Runnable {
  public final JalrarenMediaPlayer player;
  public final Set items;
  public final short token;

  public ListRefreshTask2(JalrarenMediaPlayer player, Set items, short token) {
    this.player = player;
    this.items = items;
    this.token = token;
  }

  @Override
  public final void run() {
    JalrarenMediaPlayer player = this.player;
    Set items = this.items;
    short token = this.token;
    if (!player.closing) {
      Iterator it = items.iterator();
      while (it.hasNext())
        {
          PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) ((WidgetElement) it.next()).view;
          // Locking textViews makes the move and the clear below a single step with respect to any
          // other code that synchronizes on the same list.
          synchronized (page.textViews) {
            // Move the queued rows into the track container
            if (!page.textViews.isEmpty()) {
              // The container is emptied first, so after this pass it holds exactly the queued
              // rows, in iteration order.
              page.trackContainer.removeAllViews();
              Iterator viewIt = page.textViews.iterator();
              while (viewIt.hasNext()) {
                View view = (AXTextView) viewIt.next();
                // A row still attached to another parent must be detached first, because an
                // Android view can have only one parent. That parent is cast to LinearLayout.
                if (view.getParent() != page.trackContainer) {
                  if (view.getParent() != null) {
                    ((LinearLayout) view.getParent()).removeView(view);
                  }
                  ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                  page.trackContainer.addView(view, layoutParams);
                }
              }
              page.textViews.clear();
              player.dragEnabled = false;
            }
          }
          if (!player.dragEnabled && token == player.listSequence) {
            try {
              // The row range shrinks by getPlayingState(). For example, 10 items and a state of 1
              // restyle rows 0 to 8.
              for (int i = 0; i < player.totalItems - player.getPlayingState(); i++) {
                AXTextView textViewAtIndex = page.getTextViewAt(i);
                // Only the row at currentIndex gets the selected style. Indexes that return no
                // view are skipped.
                if (i != player.currentIndex) {
                  if (textViewAtIndex != null) {
                    player.applyUnselectedStyle(textViewAtIndex);
                  }
                } else if (textViewAtIndex != null) {
                  player.applySelectedStyle(textViewAtIndex);
                }
              }
            } catch (Exception e) {
              // A failure while styling is printed and ends styling for this page only. The outer
              // loop continues with the next page.
              e.printStackTrace();
            }
          }
        }

    }
  }
}
