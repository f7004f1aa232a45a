/*
 * Refreshes every visible element of a Request applet, with the kind choosing what to refresh.
 * Kind 0 rebuilds the item list: it copies titles into rowLabels and creates one single-line,
 * clickable AXTextView per title, tagged with its index and given the selected style when the
 * index equals currentIndex. Any other kind updates each element's time text and seek bar from the
 * request's MediaInfo, each gated by its own flag.
 */
package app.tasks;

import android.text.TextUtils;

import app.applet.MediaInfo;
import app.applet.PageHostView;
import app.device.TextViewHelper;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.UIElements.AXTextView;

public final class RequestUpdateTask implements Runnable {
   public final int kind;
   public final Request request;

   @Override
   public final void run() {
      Request request;
      switch(this.kind) {
      case 0:
         request = this.request;
         // rowLabels is cleared first, so it ends up holding exactly the current titles in order.
         request.rowLabels.clear();
         for (String title : request.titles) {
            request.rowLabels.add(title);
         }

         for (WidgetElement element : request.getVisibleApplets(-1)) {
            // Each element's view must be a DualTrackPageView, or the cast fails.
            PageHostView.SlidingPageView pageView = (PageHostView.DualTrackPageView)element.view;
            // The scroll view and its layout are both emptied before rebuilding; the layout is
            // added back to the scroll view after the rows are made.
            pageView.scrollView.removeAllViews();
            pageView.scrollView.layout.removeAllViews();

            for (int index = 0; index < request.titles.length; ++index) {
               AXTextView view = new AXTextView(request.thread.context);
               view.setHorizontalFadingEdgeEnabled(true);
               TextViewHelper.applyEllipsize(view, null, TextUtils.TruncateAt.MARQUEE, 1);
               view.setMaxLines(1);
               view.setAllCaps(false);
               view.setGravity(3);
               TextViewHelper.applyTextStyle(view, request.textStyle);
               view.setTypeface(request.textStyle.typeface);
               // The tag holds the row index as an Integer.
               view.setTag(Integer.valueOf(index));
               view.setClickable(true);
               view.setText(request.titles[index]);
               if (index == request.currentIndex) {
                  request.applySelectedStyle(view);
               } else {
                  request.applyNormalStyle(view);
               }

               view.setOnTouchListener(new RequestItemCallback(request));
               // Rows go into trackContainer with the shared trackParams, not into the scroll
               // layout cleared above.
               pageView.trackContainer.addView(view, pageView.trackParams);
            }

            PagingScrollView2 scrollView = pageView.scrollView;
            scrollView.addView(scrollView.layout);
         }
         return;
      default:
         request = this.request;
         for (WidgetElement element : request.getVisibleApplets(-1)) {
            PageHostView.DualTrackPageView pageView = (PageHostView.DualTrackPageView)element.view;
            if (request.loadImages) {
               MediaInfo info = request.info;
               int position = info.position;
               // Position and duration are treated as milliseconds, and minutes wrap at 60:
               // 3,725,000 shows as 02:05, not 62:05.
               int seconds = position / 1000 % 60;
               int minutes = position / 60000 % 60;
               int duration = info.duration;
               int totalSeconds = duration / 1000 % 60;
               int totalMinutes = duration / 60000 % 60;
               String time = String.format("%02d:%02d / %02d:%02d", Integer.valueOf(minutes), Integer.valueOf(seconds), Integer.valueOf(totalMinutes), Integer.valueOf(totalSeconds));
               pageView.trackLayout.timeView.setText(time);
            }

            if (request.loadThumbnails) {
               // The maximum is set before the progress so that the progress isn't clamped to an
               // older, smaller maximum.
               pageView.trackLayout.seekBar.setMax(request.info.duration);
               pageView.trackLayout.seekBar.setProgress(request.info.position);
            }
         }
         return;
      }
   }

   public RequestUpdateTask(Request request, int kind) {
      this.kind = kind;
      this.request = request;
   }
}
