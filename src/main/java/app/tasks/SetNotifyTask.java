/*
 * Refreshes one part of every playing-track view in a set, chosen by mode: album text for mode 0,
 * title text for modes 1 and 4, and clears the icon image for mode 2 and any other mode.
 */
package app.tasks;

import app.applet.PageHostView;
import app.layout.WidgetElement;

import java.util.Iterator;
import java.util.Set;

public final class SetNotifyTask implements Runnable {
	public final int mode;
	public final Set views;

	public SetNotifyTask(Set views, int mode) {
		this.mode = mode;
		this.views = views;
	}

	@Override
	public final void run() {
		switch (this.mode) {
		case 0:
			Iterator iterator3 = ((Set) this.views).iterator();

			while (iterator3.hasNext()) {
				WidgetElement element3 = (WidgetElement) iterator3.next();
				PageHostView.PlayingTrackHolder holder3 = (PageHostView.PlayingTrackHolder) element3.view;
				// The set's element views must match the cast for the mode: PlayingTrackHolder for
				// modes 0, 1 and 4, StackedPageView otherwise.
				holder3.getPlayingTrackLayout().setAlbumText();
			}

			return;

		case 1:
		case 4:
			Iterator iterator2 = ((Set) this.views).iterator();

			while (iterator2.hasNext()) {
				WidgetElement element2 = (WidgetElement) iterator2.next();
				PageHostView.PlayingTrackHolder holder2 = (PageHostView.PlayingTrackHolder) element2.view;
				holder2.getPlayingTrackLayout().setTitleText();
			}

			return;

		case 2:
			Iterator iterator1 = ((Set) this.views).iterator();

			while (iterator1.hasNext()) {
				WidgetElement element1 = (WidgetElement) iterator1.next();
				PageHostView.StackedPageView spv1 = (PageHostView.StackedPageView) element1.view;
				// Mode 2 and the default both clear the icon by setting a null bitmap.
				spv1.trackLayout.iconView.setImageBitmap(null);
			}

			return;

		default:
			Iterator iterator = ((Set) this.views).iterator();

			while (iterator.hasNext()) {
				WidgetElement element = (WidgetElement) iterator.next();
				PageHostView.StackedPageView spv = (PageHostView.StackedPageView) element.view;
				spv.trackLayout.iconView.setImageBitmap(null);
			}
		}
	}
}
