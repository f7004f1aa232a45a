/*
 * Builds the track-list rows of a player's page views once a list load finishes, for action 1 or
 * 2, and ignores the update if the player is closing or the list has changed since. Queued views
 * in pendingViews are spread across the viewer pages under a lock on that list. Action 1 also
 * scrolls pages to the current track's position, and action 2 clears bit 28 of stateFlags2.
 * Afterwards the flags that drove the update are reset.
 */
package app.tasks;

import com.jalraren.mobile.Applets.Impl.JalrarenMediaPlayer;
import com.jalraren.mobile.UIElements.AXTextView;

import app.applet.PageHostView;
import app.layout.PagingScrollView2;
import app.layout.WidgetElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public final class PlayerViewUpdater implements Runnable {
	public final JalrarenMediaPlayer player;
	public final short stateId;
	public final int action;
	/**
	 * Elements whose views are SlidingPageViews; the same set is walked once per pending view.
	 */
	public final Set viewers;

	public PlayerViewUpdater(JalrarenMediaPlayer player, short stateId, int action, Set viewers) {
		this.player = player;
		this.stateId = stateId;
		this.action = action;
		this.viewers = viewers;
	}

	@Override
	public final void run() {
		JalrarenMediaPlayer player = this.player;
		short stateId = this.stateId;
		int action = this.action;
		Set viewers = this.viewers;

		// stateId must equal listSequence, so an update posted for an older list load does
		// nothing.
		if (!player.closing && stateId == player.listSequence) {
			ArrayList hist = player.pendingViews;
			// Work on pendingViews is done holding the list's lock, so other threads holding that
			// same lock cannot change it meanwhile.
			synchronized (hist) {
				if (action == 1) {
					float ratio = 0.0F;
					// The ratio is the current track's share of the counted items: index 30 of 120
					// gives 0.25, which later scrolls to a quarter of the container height; with
					// no items it stays 0.
					if (player.totalItems - player.getPlayingState() > 0) {
						int progress = player.currentIndex;
						int total = player.totalItems - player.getPlayingState();
						ratio = (float) progress / total;
					}

					if (player.autoPlay) {
						// Every page is emptied and reset to the top before the pending rows are
						// added.
						for (Object viewObj : viewers) {
							PageHostView.SlidingPageView viewx = (PageHostView.SlidingPageView) ((WidgetElement) viewObj).view;
							viewx.trackContainer.removeAllViews();
							PagingScrollView2 scrollView = viewx.scrollView;
							scrollView.scrollChanged = true;
							scrollView.scrollTo(0, 0);
						}

						// the first page takes the original view, every further page gets a copy
						for (AXTextView view : (ArrayList<AXTextView>) player.pendingViews) {
							JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) view.getTag();
							Iterator iterator = viewers.iterator();
							AXTextView target = view;
							while (iterator.hasNext()) {
								PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
								if (target == null) {
									// Every page after the first gets a copied view with a cloned
									// item in its tag, so no two pages share a view or item; with
									// no viewers, no view is added.
									target = player.cloneTextView(view);
									item = (JalrarenMediaPlayer.MediaItem) item.clone();
									target.setTag(item);
								}

								player.addItemView(target, page);
								target = null;
							}
						}

						// The queue is emptied and autoPlay cleared, so the next update does not
						// add these rows again.
						player.pendingViews.clear();
						player.autoPlay = false;
					} else {
						for (Object viewObj : viewers) {
							PageHostView.SlidingPageView viewx = (PageHostView.SlidingPageView) ((WidgetElement) viewObj).view;
							// While dragging after a fresh refresh the list is cleared; otherwise
							// a page is scrolled 1 ms later, except dual-track pages while
							// shuffled.
							if (player.dragEnabled && player.autoPlay2) {
								viewx.trackContainer.removeAllViews();
							} else if (ratio >= 0.0F && (!(viewx instanceof PageHostView.DualTrackPageView) || !player.isShuffled)) {
								player.postDelayed(new TrackScrollRunnable(player, (PageHostView.SlidingPageView) viewx, ratio), 1);
							}
						}
					}

					player.dragEnabled = false;
					player.autoPlay2 = false;
				} else if (action == 2) {
					if (player.dragEnabled && player.autoPlay2) {
						for (Object viewObj : viewers) {
							PageHostView.SlidingPageView viewx = (PageHostView.SlidingPageView) ((WidgetElement) viewObj).view;
							viewx.trackContainer.removeAllViews();
						}

						player.autoPlay2 = false;
					}

					// -268435457 is ~(1 << 28), so only bit 28 of stateFlags2 is cleared.
					player.stateFlags2 &= -268435457;
					if (player.autoPlay) {
						// the first page takes the original view, every further page gets a copy
						for (AXTextView view : (ArrayList<AXTextView>) player.pendingViews) {
							JalrarenMediaPlayer.MediaItem item = (JalrarenMediaPlayer.MediaItem) view.getTag();
							Iterator iterator = viewers.iterator();
							AXTextView target = view;
							while (iterator.hasNext()) {
								PageHostView.SlidingPageView page = (PageHostView.SlidingPageView) ((WidgetElement) iterator.next()).view;
								if (target == null) {
									target = player.cloneTextView(view);
									item = (JalrarenMediaPlayer.MediaItem) item.clone();
									target.setTag(item);
								}

								player.addItemView(target, page);
								target = null;
							}
						}

						player.pendingViews.clear();
						player.autoPlay = false;
					}

					player.dragEnabled = false;
				}
			}
		}
	}
}
