/*
 * Defers a list refresh by one step. When run, it wraps the same host, page and index in a
 * ListRefreshTask and hands it to the host's player through postNow, instead of refreshing
 * directly.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayerSelectListener;

import app.applet.PageHostView;

public final class ItemRefreshTask implements Runnable {
  public final JalrarenMediaPlayerSelectListener host;
  public final PageHostView.SlidingPageView item;
  public final int index;

  public ItemRefreshTask(
      JalrarenMediaPlayerSelectListener host,
      PageHostView.SlidingPageView item,
      int index) {
    this.host = host;
    this.item = item;
    this.index = index;
  }

  @Override
  public final void run() {
    JalrarenMediaPlayerSelectListener host = this.host;
    PageHostView.SlidingPageView item = this.item;
    int index = this.index;
    host.player.postNow(new ListRefreshTask(host, item, index));
  }
}
