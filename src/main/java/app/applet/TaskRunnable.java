/*
 * Holds one target with an integer selector, and run() casts the target to the type that selector
 * implies before doing one action. The actions include a height update, a no-connection reset,
 * scroll resets, link handling, a refresh and a requested layout. Two cases keep work going: case
 * 4 reposts the target's scrollCheck every 33 ms until scrolling settles, and the default case
 * expires due deadlines and posts wakeRunnable for the earliest one left.
 */
package app.applet;

import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.jalraren.mobile.JalrarenHelper;
import com.jalraren.mobile.Applets.Impl.Request;
import com.jalraren.mobile.Applets.Impl.Sonos;
import com.jalraren.mobile.Applets.Impl.SonosBrowseParser;
import com.jalraren.mobile.Applets.Impl.iPortDock;
import com.jalraren.mobile.UIElements.CheckedImageView;
import com.jalraren.mobileapp.R;

import app.applet.PageHostView.DualTrackPageView;
import app.applet.PageHostView.SlidingPageView;
import app.pager.PageFragment;
import app.layout.LayoutItem;
import app.layout.PagingScrollView2;
import app.layout.SliderView;
import app.layout.WidgetElement;
import app.scheduling.TimeoutScheduler;
import app.tasks.CallbackAdapter;

import java.util.Iterator;
import java.util.Map;

/**
 * Runnable that performs one of several single-target actions, selected by {@code kind}.
 */
public final class TaskRunnable implements Runnable {
  /**
   * Object the action works on; its required type depends on kind.
   */
  public final Object target;
  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        ((PageHostView) this.target).updateHeight();
        break;
      }
      case 1: {
        AppletBase applet = (Request) this.target;
        // Each visible element must hold a DualTrackPageView; it shows the no-connection text and
        // its scroll view is emptied.
        Iterator it = applet.getVisibleApplets(-1).iterator();
        while (it.hasNext()) {
          DualTrackPageView trackPageView = (DualTrackPageView) ((WidgetElement) it.next()).view;
          trackPageView.textView.setText(applet.thread.context.getString(R.string.no_connection));
          trackPageView.scrollView.removeAllViews();
        }
        break;
      }
      case 2: {
        SonosBrowseParser parser = ((SonosBrowseParser) this.target);
        Sonos sonos = parser.sonos;
        byte[] marker = Sonos.axrMarker;
        // Each scroll view for bit 2 is flagged as changed and returned to the top.
        Iterator it2 = sonos.getAppletsByBit(2).iterator();
        while (it2.hasNext()) {
          PagingScrollView2 s = ((SlidingPageView) ((WidgetElement) it2.next()).view).scrollView;
          s.scrollChanged = true;
          s.scrollTo(0, 0);
        }
        break;
      }
      case 3: {
        iPortDock.KeyState b = (iPortDock.KeyState) this.target;
        JalrarenHelper.handleLink(b.value, b.outer);
        break;
      }
      case 4: {
        // Reports the page once scrolling has settled, otherwise checks again shortly.
        PagingScrollView2 scrollView2 = (PagingScrollView2) this.target;
        // Without a listener the check stops and is not reposted.
        if (scrollView2.scrollListener == null) {
          return;
        }
        if (scrollView2.dragging || scrollView2.lastScrollY != scrollView2.getScrollY()) {
          // Checks again after 33 ms while a drag is in progress or the scroll offset differs from
          // lastScrollY.
          scrollView2.postDelayed(scrollView2.scrollCheck, 33L);
        } else {
          scrollView2.scrollListener.onPageReady(scrollView2);
          // No real scroll offset equals MAX_VALUE, so the next check sees a change.
          scrollView2.lastScrollY = Integer.MAX_VALUE;
        }
        break;
      }
      case 5: {
        ((LayoutItem) this.target).refresh();
        break;
      }
      case 6: {
        SliderView layout2 = (SliderView) this.target;
        // Binds the slider to the applet its page holds in detach.
        layout2.bindApplet(layout2.page.detach);
        break;
      }
      case 7: {
        ViewGroup rootView = ((PageFragment) this.target).rootView;
        rootView.focusableViewAvailable(rootView);
        break;
      }
      case 8: {
        ((CheckedImageView) this.target).requestLayout();
        break;
      }
      case 9: {
        ProgressDialog progressDialog = ((ProgressDialog) this.target);
        boolean pendingFlag = JalrarenHelper.pendingFlag;
        progressDialog.setMessage("Loading interface..");
        break;
      }
      default: {
        // Expires due entries and schedules the next wake-up for the earliest remaining one.
        TimeoutScheduler c = (TimeoutScheduler) this.target;
        // uptimeMillis is the clock Handler.postAtTime uses, so deadlines and the wake time
        // compare directly.
        long now = SystemClock.uptimeMillis();
        long wakeout = Long.MAX_VALUE;
        Iterator it3 = c.deadlines.entrySet().iterator();
        while (it3.hasNext()) {
          Map.Entry entry = (Map.Entry) it3.next();
          long longValue = ((Long) entry.getValue()).longValue();
          // Due entries get a null value, notify the callback and are removed through the
          // iterator. For example, at now 1000 with deadlines 900 and 1500, the first expires and
          // the wake time becomes 1500.
          if (longValue <= now) {
            Object key = entry.getKey();
            c.values.put(key, null);
            ((CallbackAdapter) c.callback).onServiceChanged(key, null);
            it3.remove();
          } else if (longValue < wakeout) {
            wakeout = longValue;
          }
        }
        // A nextWakeTime of 0 means no wake-up is scheduled.
        c.nextWakeTime = 0;
        if (wakeout < Long.MAX_VALUE) {
          c.handler.postAtTime(c.wakeRunnable, wakeout);
          c.nextWakeTime = wakeout;
        }
        break;
      }
    }
  }
  /**
   * Kinds 0 to 9 have their own branch, and any other value runs the deadline scheduler.
   */
  public final int kind;
  public TaskRunnable(Object obj, int i) {
    super();
    this.kind = i;
    this.target = obj;
  }
}
